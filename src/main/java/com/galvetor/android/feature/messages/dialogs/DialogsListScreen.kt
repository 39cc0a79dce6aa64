package com.galvetor.android.feature.messages.dialogs

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.GradientAvatar
import com.galvetor.android.core.designsystem.theme.AvatarSize
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.core.messaging.realtime.ConnectionState
import com.galvetor.android.core.messaging.realtime.MessagingUiState
import com.galvetor.android.feature.messages.MessagingViewModel

/**
 * Dialogs list: paged dialogs (next page 5 rows before the end), connection line, empty state,
 * and the user search that starts a new chat.
 */
@Composable
fun DialogsListScreen(
    ui: MessagingUiState,
    vm: MessagingViewModel,
    onOpenChat: (String) -> Unit,
    onBack: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    val listState = rememberLazyListState()
    val currentUi = rememberUpdatedState(ui)
    val shouldLoadMore = remember {
        derivedStateOf {
            val s = currentUi.value
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            s.hasMoreDialogs && s.dialogs.isNotEmpty() && last >= s.dialogs.size - 5
        }
    }
    loadMoreDialogsEffect(vm, shouldLoadMore, currentUi)
    BackHandler(enabled = ui.isSearching) { vm.closeSearch() }

    Box(Modifier.fillMaxSize().background(colors.backgroundPrimary)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().height(56.dp).background(colors.toolbarBackground),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { if (ui.isSearching) vm.closeSearch() else onBack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back_to_profile), tint = colors.toolbarIcon)
                }
                Text(
                    text = stringResource(if (ui.isSearching) R.string.msg_new_message else R.string.msg_title),
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    color = colors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                )
                if (!ui.isSearching) {
                    IconButton(onClick = { vm.openSearch() }) {
                        Icon(Icons.Outlined.Edit, stringResource(R.string.msg_new_message), tint = colors.toolbarIcon)
                    }
                }
            }
            HorizontalDivider(thickness = 1.dp, color = colors.divider)
            if (ui.connectionState != ConnectionState.Connected) {
                Text(
                    text = stringResource(R.string.msg_connecting),
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                )
            }
            if (ui.isSearching) UserSearch(ui, vm, onOpenChat)
            else Box(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    dialogListItems(ui.dialogs, ui, onOpenChat, vm)
                }
                if (ui.isLoadingDialogs) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = colors.accentPrimary)
                } else if (ui.dialogs.isEmpty() && ui.connectionState == ConnectionState.Connected) {
                    Text(
                        text = stringResource(R.string.msg_no_dialogs),
                        modifier = Modifier.align(Alignment.Center),
                        color = colors.textSecondary,
                        fontSize = 16.sp,
                    )
                }
            }
        }
        MessagingSnackbar(ui, vm)
    }
}

/** Search field and results; picking a user opens (or starts) the chat with them. */
@Composable
private fun ColumnScope.UserSearch(ui: MessagingUiState, vm: MessagingViewModel, onOpenChat: (String) -> Unit) {
    val colors = GalveTorTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(12.dp))
            .background(colors.backgroundSecondary).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            if (ui.searchQuery.isEmpty()) Text(stringResource(R.string.msg_search_user_hint), color = colors.textTertiary, fontSize = 15.sp)
            BasicTextField(
                value = ui.searchQuery,
                onValueChange = vm::onSearchQuery,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = colors.textPrimary, fontSize = 15.sp),
                singleLine = true,
                cursorBrush = SolidColor(colors.accentPrimary),
            )
        }
        if (ui.searchQuery.isNotEmpty()) {
            Icon(Icons.Default.Close, null, Modifier.clickable { vm.onSearchQuery("") }, tint = colors.textTertiary)
        }
    }
    val hint = when {
        ui.searchQuery.isBlank() -> stringResource(R.string.msg_start_hint)
        ui.isSearchLoading -> null
        ui.searchResults.isEmpty() -> stringResource(R.string.msg_nothing_found)
        else -> null
    }
    if (ui.isSearchLoading) CircularProgressIndicator(Modifier.padding(16.dp).align(Alignment.CenterHorizontally), color = colors.accentPrimary)
    hint?.let { Text(it, Modifier.padding(16.dp), color = colors.textSecondary, fontSize = 14.sp) }
    LazyColumn(Modifier.fillMaxSize()) {
        items(ui.searchResults, key = { it.login }) { user ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { vm.closeSearch(); onOpenChat(user.login) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GradientAvatar(user.avatarMediumUrl, AvatarSize.md)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(user.displayName, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("@${user.login}", color = colors.textSecondary, fontSize = 14.sp)
                }
            }
        }
    }
}

/** Shows the VM's snackbar text once, then clears it. */
@Composable
internal fun BoxScope.MessagingSnackbar(ui: MessagingUiState, vm: MessagingViewModel) {
    val host = remember { SnackbarHostState() }
    LaunchedEffect(ui.snackbar) {
        val text = ui.snackbar ?: return@LaunchedEffect
        host.showSnackbar(text)
        vm.clearSnackbar()
    }
    SnackbarHost(host, Modifier.align(Alignment.BottomCenter).padding(16.dp))
}
