/*
 * Draws a stateless splash column with the logo, the gradient app title and a spinner, and adds a
 * no-internet note only when offline is true. All colours come from the theme, so the screen
 * follows theme changes without its own state.
 */
package com.galvetor.android.feature.auth.start

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorGradients
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

@Composable
fun StartScreen(offline: Boolean) {
    val colors = GalveTorTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.backgroundPrimary)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 0.35 and 0.65 weights split leftover height so the content sits above centre: with
        // 1000 px free, 350 px go above and 650 px below.
        Spacer(Modifier.weight(0.35f))
        // A null content description marks the logo as decorative for accessibility services.
        AsyncImage(
            model = R.drawable.logo,
            contentDescription = null,
            modifier = Modifier.size(200.dp).alpha(0.9f),
        )
        Text(
            text = stringResource(R.string.auth_app_title),
            modifier = Modifier.padding(top = 24.dp),
            style = TextStyle(
                brush = GalveTorGradients.brand(),
                fontSize = 38.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        // With no progress value the indicator is indeterminate and spins until the screen leaves.
        CircularProgressIndicator(modifier = Modifier.padding(top = 32.dp), color = colors.accentPrimary)
        // When offline is false the note is absent and the weighted spacers share the freed height
        // in the same ratio.
        if (offline) {
            Text(
                text = stringResource(R.string.start_no_internet),
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                color = colors.textSecondary,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.weight(0.65f))
    }
}
