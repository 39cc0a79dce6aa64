/*
 * Material Button that fills the width at a fixed 52dp height, colored with the palette's accent
 * pair.
 */
package com.galvetor.android.feature.auth.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/** Full-width filled button of the auth screens. */
@Composable
fun AuthPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = GalveTorTheme.colors
    // Only the enabled colors are overridden, so a disabled button uses Material's default
    // disabled container and content colors. fillMaxWidth is chained after the caller's modifier,
    // so callers can add spacing but cannot make the button narrower.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colors.accentPrimary, contentColor = colors.textOnAccent),
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
