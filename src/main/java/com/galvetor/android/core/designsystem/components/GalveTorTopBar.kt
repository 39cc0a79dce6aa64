/*
 * Draws a screen header from a title string and a back callback, and keeps no state of its own. A
 * full-width Column stacks the toolbar row above a divider, and the row lays out its children from
 * the start edge. Tapping the button calls onBack directly, so the caller decides what going back
 * means.
 */
package com.galvetor.android.core.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * Full-width header — a back button followed by the title, with a 1dp divider below the 56dp row.
 */
@Composable
internal fun GalveTorTopBar(
    title: String,
    onBack: () -> Unit,
) {
    // The palette is read once, so the background, icon, text and divider all take their colors
    // from the same theme.
    val colors = GalveTorTheme.colors
    // The background is set on the Column, so it covers both the row and the divider.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.toolbarBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.padding(start = 4.dp),
            ) {
                // The auto-mirrored arrow flips in right-to-left layouts, so it keeps pointing
                // toward the start edge.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.cd_back),
                    tint = colors.toolbarIcon,
                )
            }
            // This gap sits between the button and the title.
            Spacer(modifier = Modifier.width(20.dp))
            Text(
                text = title,
                color = colors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // The divider sits outside the Row, so the bar is 57dp tall: 56dp for the row plus 1dp for
        // the line.
        HorizontalDivider(
            thickness = 1.dp,
            color = colors.divider,
        )
    }
}
