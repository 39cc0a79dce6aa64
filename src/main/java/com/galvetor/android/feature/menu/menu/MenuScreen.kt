/*
 * Builds a menu screen with a fixed top bar and a scrolling column below it. The column holds a
 * card of seven navigation rows separated by indented dividers, then a full-width logout button.
 * Each row, the back arrow and the button only call the lambda passed in, so navigation and logout
 * are handled by the caller. MenuRow and MenuDivider read colors from GalveTorTheme in the same
 * way as the screen does.
 */
package com.galvetor.android.feature.menu.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwitchAccount
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.MmCard
import com.galvetor.android.core.designsystem.components.MmDangerButton
import com.galvetor.android.core.designsystem.components.GalveTorTopBar
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

@Composable
fun MenuScreen(
    onBack: () -> Unit,
    onSavedPosts: () -> Unit,
    onArchivedPosts: () -> Unit,
    onBlacklist: () -> Unit,
    onAccountSettings: () -> Unit,
    onAppSettings: () -> Unit,
    onAbout: () -> Unit,
    onSwitchAccount: () -> Unit,
    onLogout: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // The top bar sits in the outer column, outside the scrolling one, so it stays in place while
    // the menu content scrolls beneath it.
    Column(Modifier.fillMaxSize().background(colors.backgroundPrimary)) {
        GalveTorTopBar(stringResource(R.string.menu_title), onBack)

        // The modifiers after verticalScroll apply to the scrolled content. So the navigation bar
        // inset and the 16dp padding end the list above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(16.dp),
        ) {
            // Dividers appear only between rows, so the seven rows get six dividers and there is
            // none below the last row.
            MmCard {
                MenuRow(Icons.Outlined.BookmarkBorder, stringResource(R.string.menu_saved_posts), onSavedPosts)
                MenuDivider()
                MenuRow(Icons.Outlined.Inventory2, stringResource(R.string.menu_archived_posts), onArchivedPosts)
                MenuDivider()
                MenuRow(Icons.Outlined.Block, stringResource(R.string.menu_blacklist), onBlacklist)
                MenuDivider()
                MenuRow(Icons.Outlined.ManageAccounts, stringResource(R.string.menu_account_settings), onAccountSettings)
                MenuDivider()
                MenuRow(Icons.Outlined.Settings, stringResource(R.string.menu_app_settings), onAppSettings)
                MenuDivider()
                MenuRow(Icons.Outlined.Info, stringResource(R.string.menu_about), onAbout)
                MenuDivider()
                MenuRow(Icons.Outlined.SwitchAccount, stringResource(R.string.menu_switch_account), onSwitchAccount)
            }
            // Logout sits outside the card and gets 24dp of top padding, which separates it
            // visually from the navigation rows.
            MmDangerButton(
                stringResource(R.string.menu_logout),
                onLogout,
                Modifier.fillMaxWidth().padding(top = 24.dp),
            )
        }
    }
}

@Composable
private fun MenuRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    val colors = GalveTorTheme.colors
    // clickable comes before padding, so the whole row, including its 16dp padding, is the touch
    // and ripple area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription. The title Text supplies the label, because
        // clickable merges the row's child semantics into one node.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = colors.textSecondary)
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the title all the width left over, which keeps the chevron at the row's
        // end edge.
        Text(text = title, color = colors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.size(20.dp), tint = colors.textTertiary)
    }
}

// Indented past the row icon so the line starts under the title text
@Composable
private fun MenuDivider() {
    val colors = GalveTorTheme.colors
    // The 56dp start inset is 16dp row padding plus the 24dp icon plus the 16dp spacer.
    HorizontalDivider(modifier = Modifier.padding(start = 56.dp), thickness = 1.dp, color = colors.dividerLight)
}
