/*
 * Shows a screen for choosing a promotion tier for a post, with a title, a line about the post, a
 * radio group built from a fixed list of three option labels, and a payment button. The only state
 * is selectedOption, an index into promotionOptions that each row and its radio button set.
 * Picking any row therefore redraws every row's selection from that one value.
 */
package com.galvetor.android.feature.profile.promotion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvetor.android.core.designsystem.components.MmPromoteButton
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

@Composable
fun PromotionPostScreen() {
    val colors = GalveTorTheme.colors
    val promotionOptions =
        listOf(
            "Basic Promotion (1 day - $5)",
            "Standard Promotion (3 days - $12)",
            "Premium Promotion (7 days - $25)",
        )
    // Starting at -1 matches none of the indices 0 to 2, so no radio is selected. Because this
    // uses remember rather than rememberSaveable, the choice survives recomposition but is lost
    // when the composition is recreated.
    var selectedOption by remember { mutableIntStateOf(-1) } // -1 for none selected

    // Background comes before padding in the modifier chain, so the color fills the whole screen
    // while the content is inset 32dp on each side.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colors.backgroundPrimary)
                .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Promote Your Post",
            modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
            color = colors.textPrimary,
            fontSize = 24.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "Post: [Post Title/Details Here]",
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            color = colors.textPrimary,
            textAlign = TextAlign.Center,
        )

        // Promotion Options (RadioButtons)
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The index is the option's position in the list, so tapping the Standard row sets
            // selectedOption to 1, and only the second row then compares as selected.
            promotionOptions.forEachIndexed { index, text ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = (selectedOption == index),
                            onClick = { selectedOption = index },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The radio button uses the same comparison and onClick as its row, so the two
                    // stay in agreement.
                    RadioButton(
                        selected = (selectedOption == index),
                        onClick = { selectedOption = index },
                    )
                    Text(
                        text = text,
                        color = colors.textPrimary,
                    )
                }
            }
        }

        // "Proceed to Payment" button
        MmPromoteButton(
            "Proceed to Payment",
            onClick = { },
            Modifier.fillMaxWidth().padding(top = 32.dp),
        )
    }
}
