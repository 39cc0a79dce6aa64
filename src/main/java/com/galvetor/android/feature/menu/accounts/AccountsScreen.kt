/*
 * Renders an account-switching screen with Jetpack Compose: a top bar, a progress spinner while
 * validation runs, a scrollable list of account cards, and an add-account button pinned to the
 * bottom. AccountsScreen holds no state of its own. The caller supplies the list and flags, and
 * taps come back through callbacks. Per-account actions pass the account's login string, so the
 * caller decides what switching or logging out does. AccountCard lays out one entry and changes
 * its frame, badge and buttons depending on whether that account is active.
 */
package com.galvetor.android.feature.menu.accounts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.GradientAvatar
import com.galvetor.android.core.designsystem.components.GalveTorTopBar
import com.galvetor.android.core.designsystem.theme.AvatarSize
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * While isValidating is true, only a spinner is added above the list. The list and every button
 * stay enabled.
 */
@Composable
fun AccountsScreen(
    accounts: List<AccountCardUi>,
    isValidating: Boolean,
    onBack: () -> Unit,
    onSwitch: (String) -> Unit,
    onLogout: (String) -> Unit,
    onAddAccount: () -> Unit,
) {
    val colors = GalveTorTheme.colors

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.backgroundPrimary),
    ) {
        GalveTorTopBar(title = stringResource(R.string.accounts_title), onBack = onBack)

        // The spinner sits between the top bar and the list, so showing it pushes the list down by
        // its 28dp size plus 12dp padding.
        if (isValidating) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .size(28.dp)
                    .align(Alignment.CenterHorizontally),
                color = colors.accentPrimary,
            )
        }

        // weight(1f) gives the list only the height left after the top bar, the spinner and the
        // bottom button. The button stays on screen and the list scrolls instead.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Login is the item key, so logins must be unique within accounts, because LazyColumn
            // rejects duplicate keys. Each lambda captures its own login, so the caller receives
            // an identifier rather than the UI model.
            items(accounts, key = { it.login }) { account ->
                AccountCard(
                    account = account,
                    onSwitch = { onSwitch(account.login) },
                    onLogout = { onLogout(account.login) },
                )
            }
        }

        // navigationBarsPadding comes first, so the button clears the system navigation bar and
        // then adds its own 16dp bottom gap.
        Button(
            onClick = onAddAccount,
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.accentPrimary,
                contentColor = colors.textOnAccent,
            ),
        ) { Text(stringResource(R.string.accounts_add), fontSize = 15.sp) }
    }
}

@Composable
private fun AccountCard(
    account: AccountCardUi,
    onSwitch: () -> Unit,
    onLogout: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    val cardShape = RoundedCornerShape(14.dp)
    // Modifier order matters here. The vertical padding comes before clip, so the 8dp gap stays
    // outside the card, and clip comes before background, so the surface colour follows the
    // rounded corners.
    val baseModifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 8.dp)
        .clip(cardShape)
        .background(colors.surface)
    // The border is added after background, so it draws on top of the surface. It does not change
    // layout size, so active and inactive cards have the same dimensions.
    val frame = if (account.isActive) {
        baseModifier.border(3.dp, colors.accountActiveBorder, cardShape)
    } else {
        baseModifier
    }

    // The 16dp content padding is applied after the border, so text and buttons sit inside the 3dp
    // frame.
    Column(frame.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(account.avatarUrl)
            // weight(1f) gives the name column only the width left after the avatar and the
            // optional badge, so long names ellipsize instead of pushing the badge off the card.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    account.displayName,
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "@${account.login}",
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // An empty lastOnline renders nothing, including its 8dp start gap.
                    if (account.lastOnline.isNotEmpty()) {
                        Text(
                            account.lastOnline,
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
            }
            // The badge reuses the active-border colour, so it matches the card's frame.
            if (account.isActive) {
                Box(
                    Modifier
                        .padding(start = 8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.accountActiveBorder)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text(stringResource(R.string.accounts_active), color = colors.textOnAccent, fontSize = 11.sp)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The active card has no switch button, so its logout button's weight fills the whole
            // row. Inactive cards split the row into two equal halves with an 8dp gap.
            if (!account.isActive) {
                Button(
                    onClick = onSwitch,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.accentPrimary,
                        contentColor = colors.textOnAccent,
                    ),
                ) { Text(stringResource(R.string.accounts_switch), fontSize = 13.sp) }
            }
            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.statusError),
                border = BorderStroke(1.dp, colors.statusError),
            ) { Text(stringResource(R.string.accounts_logout), fontSize = 13.sp) }
        }
    }
}

/**
 * The avatar URL may be null and is passed straight to GradientAvatar at the large size.
 */
@Composable
private fun Avatar(avatarUrl: String?) {
    GradientAvatar(
        imageUrl = avatarUrl,
        size = AvatarSize.lg,
    )
}
