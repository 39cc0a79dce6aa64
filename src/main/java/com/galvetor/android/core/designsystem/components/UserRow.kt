/*
 * Draws one user as a tappable row: a fixed-size avatar, a text column that takes the leftover
 * width, and an optional trailing badge, all colored from the current theme.
 */
package com.galvetor.android.core.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.core.data.model.User
import com.galvetor.android.core.designsystem.theme.AvatarSize
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

// List row with avatar, name, login, optional "Подписан" badge.
@Composable
fun UserRow(
    user: User,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showFollowing: Boolean = false,
) {
    val colors = GalveTorTheme.colors
    // clickable comes before padding, so the 8.dp padding lies inside the tap area and taps
    // anywhere on the row call onClick.
    Row(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GradientAvatar(
            imageUrl = user.avatarUrl,
            size = AvatarSize.md,
            modifier = Modifier.padding(start = 8.dp),
        )
        // weight(1f) gives this column only the width left after the avatar and badge are
        // measured, so a long name cannot push the badge off the row.
        Column(
            modifier = Modifier.weight(1f).padding(start = 12.dp, end = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = user.username,
                color = colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = user.login,
                modifier = Modifier.padding(top = 4.dp),
                color = colors.textSecondary,
                fontSize = 14.sp,
            )
        }
        // When showFollowing is false nothing is emitted here, and the weighted column stretches
        // to the row's end padding.
        if (showFollowing) {
            Text(
                text = "Подписан",
                modifier = Modifier.padding(end = 8.dp),
                color = colors.accentPrimary,
                fontSize = 12.sp,
            )
        }
    }
}
