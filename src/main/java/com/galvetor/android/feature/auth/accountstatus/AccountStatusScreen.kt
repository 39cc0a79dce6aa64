/*
 * Shows a full-screen account status view. While loading it shows only a centered spinner;
 * otherwise it shows a card with an icon, a title, a description and a logout button. The caller
 * supplies every piece of content and the logout callback. No state is held here, so the view is
 * redrawn only from the parameters it receives.
 */
package com.galvetor.android.feature.auth.accountstatus

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.auth.components.AuthCard

@Composable
fun AccountStatusScreen(
    loading: Boolean,
    icon: ImageVector,
    title: String,
    description: String,
    onLogout: () -> Unit,
) {
    // Theme colors are read once and reused by every element below, so a theme change restyles the
    // whole view together.
    val colors = GalveTorTheme.colors

    Box(
        modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the whole card, so the logout button cannot be reached while
        // loading is true.
        if (loading) {
            CircularProgressIndicator(color = colors.accentPrimary)
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This weight and the 0.6 spacer below split the leftover height between them,
                // which places the card above center. For example, 500dp of free space gives 200dp
                // above the card and 300dp below it.
                Spacer(modifier = Modifier.weight(0.4f))
                AuthCard(modifier = Modifier.padding(horizontal = 24.dp)) {
                    // The clip comes before the background so the tertiary fill is drawn as a 96dp
                    // circle rather than a square.
                    Box(
                        modifier = Modifier
                            .size(96.dp)
                            .clip(CircleShape)
                            .background(colors.backgroundTertiary)
                            .align(Alignment.CenterHorizontally),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null contentDescription marks the icon as decorative, so accessibility
                        // services skip it and read the title and description instead.
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            tint = colors.accentPrimary,
                            modifier = Modifier.size(48.dp),
                        )
                    }
                    // fillMaxWidth is needed for TextAlign.Center to center the title across the
                    // card and not just within the text's own width.
                    Text(
                        text = title,
                        color = colors.textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                    )
                    // A 22sp line height on 16sp text spaces out a description that wraps over
                    // several lines.
                    Text(
                        text = description,
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp,
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    )
                    // Padding is applied before height, so the 32dp gap sits outside the button
                    // and the clickable area stays 52dp tall.
                    OutlinedButton(
                        onClick = onLogout,
                        modifier = Modifier.padding(top = 32.dp).fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = colors.statusError,
                        ),
                        border = BorderStroke(1.dp, colors.statusError),
                    ) {
                        // The label color is set explicitly to the error color so it matches the
                        // error-colored border.
                        Text(stringResource(R.string.status_logout_btn), color = colors.statusError, fontSize = 16.sp)
                    }
                }
                Spacer(modifier = Modifier.weight(0.6f))
            }
        }
    }
}
