/*
 * Column container for auth forms that draws a surface fill and a divider-colored border, both
 * using one shape with 16dp rounded corners.
 */
package com.galvetor.android.feature.auth.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/** Full-width rounded card that holds the auth forms. */
@Composable
fun AuthCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val colors = GalveTorTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // padding comes after background and border, so the 24dp inset sits inside the outline and the
    // content never touches it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, shape)
            .border(1.dp, colors.divider, shape)
            .padding(24.dp),
        content = content,
    )
}
