/*
 * Renders an account settings page from caller-supplied state: a login field with an optional
 * confirm button and a colored status line, four push-notification switches and one profile
 * switch, a save button, and a list of session cards. Every value arrives as a parameter and every
 * user action leaves through a callback; the only state the screen remembers itself is its scroll
 * position. A switch change is reported as a whole new SettingsToggles, made by copying the
 * current one with a single field changed, so the caller must store that object and pass it back
 * before the switch visibly moves. ToggleRow, InsetDivider and SessionCard are private helpers
 * that only this file can call.
 */
package com.galvetor.android.feature.menu.accountsettings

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.MmCard
import com.galvetor.android.core.designsystem.components.MmPrimaryButton
import com.galvetor.android.core.designsystem.components.GalveTorTopBar
import com.galvetor.android.core.designsystem.components.SectionHeader
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * loginStatusText set to null hides the status line. showConfirm decides whether the confirm
 * button exists at all, while confirmEnabled only decides whether it can be clicked.
 * sessionsLoading adds a spinner above the session list without hiding the list.
 */
@Composable
fun AccountSettingsScreen(
    loginText: String,
    onLoginChange: (String) -> Unit,
    loginStatusText: String?,
    loginStatusKind: LoginStatusKind,
    showConfirm: Boolean,
    confirmEnabled: Boolean,
    onConfirmLogin: () -> Unit,
    toggles: SettingsToggles,
    onTogglesChange: (SettingsToggles) -> Unit,
    saveEnabled: Boolean,
    onSave: () -> Unit,
    sessionsLoading: Boolean,
    sessions: List<SessionUi>,
    onRevoke: (sessionId: Int) -> Unit,
    onBack: () -> Unit,
) {
    val colors = GalveTorTheme.colors

    // The top bar sits in the outer column, outside the scrolling area, so it stays in place while
    // the settings below it scroll.
    Column(modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary)) {
        GalveTorTopBar(title = stringResource(R.string.account_settings_title), onBack = onBack)

        // The padding modifiers come after verticalScroll, so the navigation bar inset and the
        // 16dp margins belong to the scrolled content and move with it rather than forming a fixed
        // frame.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Change login ──
            SectionHeader(text = stringResource(R.string.acc_section_change_login), topPadding = 0.dp)
            MmCard(modifier = Modifier.padding(bottom = 20.dp)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the field whatever width is left after the confirm
                        // button. When the button is absent, the field takes the whole row.
                        OutlinedTextField(
                            value = loginText,
                            onValueChange = onLoginChange,
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(R.string.acc_login)) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = colors.textPrimary,
                                unfocusedTextColor = colors.textPrimary,
                                focusedBorderColor = colors.accentPrimary,
                                cursorColor = colors.accentPrimary,
                            ),
                        )
                        if (showConfirm) {
                            Button(
                                onClick = onConfirmLogin,
                                modifier = Modifier.padding(start = 8.dp).size(48.dp),
                                enabled = confirmEnabled,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = colors.statusSuccess),
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = stringResource(R.string.cd_confirm),
                                    tint = colors.textOnAccent,
                                )
                            }
                        }
                    }
                    // Only a non-null text shows the line; the kind only picks its color, so a
                    // Success kind with null text shows nothing.
                    if (loginStatusText != null) {
                        // As an expression, this when must cover every LoginStatusKind value, so a
                        // new kind will not compile until it gets a color here.
                        val statusColor = when (loginStatusKind) {
                            LoginStatusKind.Error -> colors.statusError
                            LoginStatusKind.Success -> colors.statusSuccess
                            LoginStatusKind.Neutral -> colors.textSecondary
                        }
                        Text(
                            text = loginStatusText,
                            modifier = Modifier.padding(top = 6.dp),
                            color = statusColor,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            // ── Push notifications ──
            SectionHeader(text = stringResource(R.string.acc_section_notifications), topPadding = 0.dp)
            MmCard(modifier = Modifier.padding(bottom = 20.dp)) {
                ToggleRow(
                    label = stringResource(R.string.acc_push_followers),
                    checked = toggles.pushFollowers,
                    onCheckedChange = { onTogglesChange(toggles.copy(pushFollowers = it)) },
                )
                // Dividers sit only between rows, so four rows get three dividers and none at the
                // card edges.
                InsetDivider()
                ToggleRow(
                    label = stringResource(R.string.acc_push_reactions),
                    checked = toggles.pushReactions,
                    onCheckedChange = { onTogglesChange(toggles.copy(pushReactions = it)) },
                )
                InsetDivider()
                ToggleRow(
                    label = stringResource(R.string.acc_push_recommendations),
                    checked = toggles.pushRecommendations,
                    onCheckedChange = { onTogglesChange(toggles.copy(pushRecommendations = it)) },
                )
                InsetDivider()
                ToggleRow(
                    label = stringResource(R.string.acc_push_messages),
                    checked = toggles.pushMessages,
                    onCheckedChange = { onTogglesChange(toggles.copy(pushMessages = it)) },
                )
            }

            // ── Profile ──
            SectionHeader(text = stringResource(R.string.acc_section_profile), topPadding = 0.dp)
            MmCard(modifier = Modifier.padding(bottom = 20.dp)) {
                // This card holds a single row, so it needs no divider.
                ToggleRow(
                    label = stringResource(R.string.acc_show_online),
                    checked = toggles.showOnline,
                    onCheckedChange = { onTogglesChange(toggles.copy(showOnline = it)) },
                )
            }

            // The button knows nothing about which toggles changed; whether it is enabled depends
            // only on the caller's saveEnabled.
            MmPrimaryButton(
                text = stringResource(R.string.acc_save_settings),
                onClick = onSave,
                modifier = Modifier.fillMaxWidth(),
                enabled = saveEnabled,
            )

            // ── Sessions ──
            SectionHeader(text = stringResource(R.string.acc_section_sessions), topPadding = 28.dp)
            // This is not an either/or: if sessions is non-empty while loading, the spinner and
            // the cards show together. align works here because the call sits inside the Column's
            // scope.
            if (sessionsLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp).align(Alignment.CenterHorizontally),
                    color = colors.accentPrimary,
                )
            }
            // Each card's lambda captures its own session, so a tap revokes by that session's id.
            // An empty list draws nothing beneath the header.
            sessions.forEach { session ->
                SessionCard(
                    session = session,
                    onRevoke = { onRevoke(session.id) },
                )
            }
        }
    }
}

/**
 * The label takes all the free width through weight(1f), which pins the switch to the right edge.
 * Only the switch reacts to taps; the row itself is not clickable.
 */
@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = GalveTorTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 15.sp,
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.textOnAccent,
                checkedTrackColor = colors.accentPrimary,
            ),
        )
    }
}

@Composable
private fun InsetDivider() {
    val colors = GalveTorTheme.colors
    // This is a 1dp line inset by 16dp on each side, matching ToggleRow's horizontal padding so
    // the line starts and ends in step with the labels.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(1.dp)
            .background(colors.divider),
    )
}

@Composable
private fun SessionCard(
    session: SessionUi,
    onRevoke: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // Modifier order matters here. The first padding adds 10dp of space below the card, outside
    // the border. The border and the background share the same 12dp shape so their corners line
    // up. The last padding insets the content 16dp inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .border(1.dp, colors.divider, RoundedCornerShape(12.dp))
            .background(colors.surface, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name column takes the free width, which keeps the current-session badge pushed
            // to the right end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = session.deviceName,
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = session.platformVersion,
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.accentPrimary,
                    fontSize = 13.sp,
                )
            }
            // Only the current session gets this outlined badge.
            if (session.isCurrent) {
                Box(
                    modifier = Modifier
                        .border(1.dp, colors.accentPrimary, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = stringResource(R.string.acc_session_current),
                        color = colors.accentPrimary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = session.ip, color = colors.textSecondary, fontSize = 12.sp)
            // The spaces around the bullet separate the IP from the date, since the three Text
            // calls sit side by side with no spacing modifiers.
            Text(text = "  •  ", color = colors.textSecondary, fontSize = 12.sp)
            Text(text = session.date, color = colors.textSecondary, fontSize = 12.sp)
        }
        // The revoke button appears only on sessions that are not current, so this screen offers
        // no way to revoke the session it is running in.
        if (!session.isCurrent) {
            OutlinedButton(
                onClick = onRevoke,
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp).height(40.dp),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, colors.statusError),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.statusError),
            ) {
                Text(stringResource(R.string.acc_session_revoke), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
