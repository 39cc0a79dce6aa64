/*
 * Keeps the messenger's UI state in one StateFlow and changes it from two sides: user actions
 * launch coroutines that call the realtime client and then patch the state, and the client's push
 * callbacks, set once in init, patch the same state. Every change goes through _state.update with
 * copy, so screens only observe. A Disconnected state or a forced close schedules a delayed
 * connect unless disconnect() or onCleared set the intentional flag. onKeysReady then reloads
 * whichever screen is open, restarts online polling and resends failed messages. Own messages
 * carry a negative temporary id until the server confirms them, and the list merges rely on that
 * sign.
 */
package com.galvetor.android.feature.messages

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvetor.android.R
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.messaging.realtime.ChatMessage
import com.galvetor.android.core.messaging.realtime.ConnectionState
import com.galvetor.android.core.messaging.realtime.DialogItem
import com.galvetor.android.core.messaging.realtime.MessageStatus
import com.galvetor.android.core.messaging.realtime.MessagingScreen
import com.galvetor.android.core.messaging.realtime.MessagingUiState
import com.galvetor.android.core.messaging.realtime.PushNewMessage
import com.galvetor.android.core.messaging.realtime.SignalRMessagingClient
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Wait before reconnecting after a drop. startFreshConnection cancels any attempt still waiting,
 * so several drops within this time lead to a single connect.
 */
private const val FRESH_CONNECT_DELAY_MS: Long = 500

/**
 * Log tag for load and send failures.
 */
private const val TAG = "MessagingVM"

/**
 * Messenger ViewModel: state of the dialogs list and of the open chat
 * on top of SignalRMessagingClient.
 *
 * Lifecycle:
 *   1. connect()       — open the connection
 *   2. onKeysReady     — reload the current screen's data
 *   3. loadChats       — load the dialogs
 *   4. openChat(login) — open one dialog
 *   5. disconnect()    — close the connection
 */
class MessagingViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Used only to read string resources for snackbar texts.
     */
    private val appCtx = app.applicationContext
    /**
     * Supplies the login and auth token. connect() does nothing while either is null.
     */
    private val sessionManager = SessionManager(app.applicationContext)
    /**
     * Owned by this ViewModel: its callbacks are set in init and it is disconnected in onCleared.
     */
    private val client = SignalRMessagingClient()

    /**
     * Single state for both screens. update applies its lambda atomically to the latest value, so
     * coroutines that compute from the lambda's argument don't overwrite each other's changes.
     */
    private val _state = MutableStateFlow(MessagingUiState())
    val state: StateFlow<MessagingUiState> = _state.asStateFlow()

    /**
     * The repeating 30-second online-status loop. startOnlinePolling cancels the old one before
     * starting a new one.
     */
    private var onlinePollingJob: Job? = null
    /**
     * The delayed reconnect that is waiting to run. It is cancelled on Connected, in disconnect()
     * and in onCleared.
     */
    private var reconnectJob: Job? = null
    /**
     * Debounced user search. Each new query cancels the previous job.
     */
    private var searchJob: Job? = null
    /**
     * One timer per login that clears its typing flag after 3 seconds. A new typing push for the
     * same login cancels that login's timer and starts a fresh one.
     */
    private var typingCleanupJobs = mutableMapOf<String, Job>()  // key = interlocutor login
    /**
     * Time the last typing signal was sent, used to send at most one per second.
     */
    private var lastTypingSentMs = 0L
    @Volatile
    private var intentionalDisconnect = false

    // ─── Initialisation ───────────────────────────────────────────────────────

    init {
        // Callbacks are wired before any connect() can run, so no client event arrives without a
        // handler.
        setupClientCallbacks()
    }

    /**
     * Read from the session on each access. It is empty when there is no login.
     */
    val currentLogin: String get() = sessionManager.login ?: ""

    // ─── Connect / disconnect ─────────────────────────────────────────────────

    /** Connect to the messenger. */
    fun connect() {
        // Without a login or token the call returns quietly and no state changes.
        val login = sessionManager.login ?: return
        val token = sessionManager.getAuthToken() ?: return
        // Cleared before connecting, so a later unplanned drop is reconnected automatically again.
        intentionalDisconnect = false
        // The result of the connect is not read here. State reaches this class only through the
        // callbacks set in setupClientCallbacks.
        viewModelScope.launch { client.connect(login, token) }
    }

    /** Disconnect and do not reconnect automatically. */
    fun disconnect() {
        // The flag is set before the client disconnects, so the Disconnected callback that follows
        // sees it and schedules no reconnect.
        intentionalDisconnect = true
        // A reconnect that is still waiting out its delay is cancelled as well.
        reconnectJob?.cancel()
        reconnectJob = null
        viewModelScope.launch { client.disconnect() }
    }

    /**
     * Schedules one connect after FRESH_CONNECT_DELAY_MS. Any attempt scheduled earlier is
     * cancelled first, so a burst of drops gives a single attempt.
     */
    private fun startFreshConnection() {
        if (intentionalDisconnect) return
        reconnectJob?.cancel()
        reconnectJob = viewModelScope.launch {
            delay(FRESH_CONNECT_DELAY_MS)
            // The flag is checked again after the delay, because disconnect() may have run during
            // the wait.
            if (!intentionalDisconnect) connect()
        }
    }

    // ─── Client callbacks → state updates ────────────────────────────────────

    private fun setupClientCallbacks() {

        // Connection state
        client.onConnectionStateChanged = { connectionState ->
            _state.update { it.copy(connectionState = connectionState) }
            when (connectionState) {
                // Once connected, the pending reconnect is dropped, so no extra connect follows a
                // successful one.
                ConnectionState.Connected -> {
                    reconnectJob?.cancel()
                    reconnectJob = null
                }
                // An unplanned drop schedules a new connection. Any other connection state only
                // updates the state field.
                ConnectionState.Disconnected -> {
                    if (!intentionalDisconnect) startFreshConnection()
                }
                else -> Unit
            }
        }

        // Keys ready — reload the current screen's data
        client.onKeysReady = {
            val current = _state.value.screen
            when (current) {
                is MessagingScreen.DialogsList -> loadChats(reset = true)
                is MessagingScreen.Chat -> {
                    // In a chat, the message list is reloaded from the newest page. Confirmed
                    // messages are replaced and unconfirmed ones are kept, as loadMessages does on
                    // reset.
                    loadMessages(current.targetLogin, reset = true)
                    val s = _state.value
                    // A name equal to the login, or an empty avatar, is what openChat leaves when
                    // no dialog row matched, so the profile is then fetched by search. Example:
                    // opening login "x" with no row sets the name to "x" and the avatar to "".
                    if (s.chatTargetName == s.chatTargetLogin || s.chatTargetAvatarUrl.isEmpty()) {
                        fetchInterlocutorProfile(current.targetLogin)
                    }
                }
            }
            startOnlinePolling()
            retryAllFailed()
        }

        // ── Push: new message ─────────────────────────────────────────────────
        client.onNewMessage = { push ->
            handleNewMessagePush(push)
        }

        // ── Push: message edited ──────────────────────────────────────────────
        client.onMessageEdited = { push ->
            val s = _state.value
            if (s.chatId == push.private_chat_id) {
                // Only the open chat's list is patched. Edits to other chats are not applied here,
                // because their messages are not in memory.
                val updated = s.messages.map { msg ->
                    if (msg.messageId == push.message_id) msg.copy(text = push.new_text, editedAt = push.edited_at)
                    else msg
                }
                _state.update { it.copy(messages = updated) }
            }
        }

        // ── Push: message deleted ─────────────────────────────────────────────
        client.onMessageDeleted = { push ->
            val s = _state.value
            if (s.chatId == push.private_chat_id) {
                // The message is removed from the latest list, and an id that isn't loaded changes
                // nothing. refreshDialogLastMessage then copies the new top message into the
                // dialog row, which it does only when that chat is open.
                _state.update { state -> state.copy(messages = state.messages.filter { it.messageId != push.message_id }) }
            }
            refreshDialogLastMessage(push.private_chat_id)
        }

        // ── Push: whole dialog deleted ────────────────────────────────────────
        client.onChatDeleted = { push ->
            _state.update { s ->
                s.copy(
                    screen = if (s.chatId == push.private_chat_id) MessagingScreen.DialogsList else s.screen,
                    dialogs = s.dialogs.filter { it.privateChatId != push.private_chat_id },
                    snackbar = if (s.chatId == push.private_chat_id) appCtx.getString(R.string.msg_dialog_deleted) else s.snackbar,
                )
            }
        }

        // ── Push: typing ──────────────────────────────────────────────────────
        client.onTyping = { push ->
            showTypingForLogin(push.login)
        }

        // ── Push: block ───────────────────────────────────────────────────────
        client.onUserBlocked = { push ->
            val s = _state.value
            if (push.blocker_login == currentLogin) {
                // I blocked the interlocutor
                if (s.chatTargetLogin == push.blocked_login) {
                    _state.update { state -> state.copy(isBlockedByMe = push.is_blocked_by_me, isBlockedByInterlocutor = push.is_blocked_by_interlocutor) }
                }
                // The dialog row is updated whether or not that chat is open.
                updateDialogBlockStatus(push.blocked_login, push.is_blocked_by_me, push.is_blocked_by_interlocutor)
            } else {
                // The interlocutor blocked me
                if (s.chatTargetLogin == push.blocker_login) {
                    // When someone else blocked me, only the interlocutor flag changes. My own
                    // flag keeps its value.
                    _state.update { state -> state.copy(isBlockedByInterlocutor = true) }
                }
                // Passing null leaves the row's isBlockedByMe unchanged (see
                // updateDialogBlockStatus).
                updateDialogBlockStatus(push.blocker_login, null, true)
                // The snackbar names the blocker and is set whichever screen is open.
                _state.update { state -> state.copy(snackbar = appCtx.getString(R.string.msg_blocked_you_fmt, push.blocker_login)) }
            }
        }

        // ── Push: unblock ─────────────────────────────────────────────────────
        client.onUserUnblocked = { push ->
            val s = _state.value
            if (push.unblocker_login == currentLogin) {
                if (s.chatTargetLogin == push.unblocked_login) {
                    _state.update { state -> state.copy(isBlockedByMe = push.is_blocked_by_me, isBlockedByInterlocutor = push.is_blocked_by_interlocutor) }
                }
                updateDialogBlockStatus(push.unblocked_login, push.is_blocked_by_me, push.is_blocked_by_interlocutor)
            } else {
                // Instead of a fixed false, the interlocutor flag takes is_still_blocked, so the
                // chat stays marked as blocked while that value is true.
                val stillBlocked = push.is_still_blocked
                if (s.chatTargetLogin == push.unblocker_login) {
                    _state.update { state -> state.copy(isBlockedByInterlocutor = stillBlocked) }
                }
                // null again keeps my own flag on the dialog row.
                updateDialogBlockStatus(push.unblocker_login, null, stillBlocked)
                // No unblock snackbar is shown while the push says a block still holds.
                if (!stillBlocked) {
                    _state.update { state -> state.copy(snackbar = appCtx.getString(R.string.msg_unblocked_you_fmt, push.unblocker_login)) }
                }
            }
        }

        // ── Server forced the connection closed ───────────────────────────────
        client.onForceDisconnect = {
            if (!intentionalDisconnect) startFreshConnection()
        }
    }

    // ─── Navigation ───────────────────────────────────────────────────────────

    fun openDialogsList() {
        // Only the screen changes here. The dialogs are not reloaded; navigateBack does that.
        _state.update { it.copy(screen = MessagingScreen.DialogsList) }
        // Tells the client which window is now open.
        client.updateWindowStatus("InDialogList")
        // Restarts the 30-second loop, whose first pass polls the listed dialogs at once.
        startOnlinePolling()
    }

    /**
     * Fills the chat header from the matching dialog row when there is one, clears the previous
     * chat's per-chat fields, zeroes this row's unread count, then loads the first page and polls
     * this person's online status.
     */
    fun openChat(targetLogin: String) {
        // Looks the row up by login. A chat opened from search may have no row yet.
        val dialog = _state.value.dialogs.firstOrNull { it.interlocutorLogin == targetLogin }
        // messages are emptied and hasMoreMessages set to true so the reset load starts clean.
        // chatId is left as it is until the first page sets it.
        _state.update { s ->
            s.copy(
                screen = MessagingScreen.Chat(targetLogin),
                chatTargetLogin = targetLogin,
                chatTargetName = dialog?.interlocutorName ?: targetLogin,
                chatTargetAvatarUrl = dialog?.interlocutorAvatarUrl ?: "",
                messages = emptyList(),
                hasMoreMessages = true,
                isBlockedByMe = dialog?.isBlockedByMe ?: false,
                isBlockedByInterlocutor = dialog?.isBlockedByInterlocutor ?: false,
                isMuted = dialog?.notificationsMuted ?: false,
                replyTo = null,
                editingMessage = null,
                interlocutorOnlineInfo = null,
                isInterlocutorTyping = false,
            )
        }
        // With no row, the name falls back to the login and the avatar is empty, so the profile is
        // looked up. If offline, onKeysReady does this later through the same name-equals-login
        // check.
        if (dialog == null && client.isConnected) fetchInterlocutorProfile(targetLogin)
        // The unread badge of this dialog is cleared locally.
        _state.update { s ->
            s.copy(dialogs = s.dialogs.map { if (it.interlocutorLogin == targetLogin) it.copy(unreadCount = 0) else it })
        }
        // reset = true skips the isLoadingMessages guard, so the new chat loads even while a page
        // of the previous chat is in flight. That stale page is then dropped by the login check in
        // loadMessages.
        loadMessages(targetLogin, reset = true)
        // Polls once now. The periodic loop reads the screen on each pass, so later passes cover
        // this chat too.
        pollOnlineStatusForCurrentScreen()
    }

    /**
     * Returns true when it handled back by leaving a chat, and false on the dialogs list so the
     * caller can handle it.
     */
    fun navigateBack(): Boolean {
        return if (_state.value.screen is MessagingScreen.Chat) {
            // The list is reloaded from the start, so last messages and unread counts reflect what
            // changed while the chat was open.
            openDialogsList(); loadChats(reset = true); true
        } else false
    }

    // ─── Loading dialogs ──────────────────────────────────────────────────────

    fun loadChats(reset: Boolean = false) {
        // Snapshot used for both the guard and the paging cursor.
        val s = _state.value
        // Skips while a load is running, while offline, or when paging after a short last page. A
        // reset ignores hasMoreDialogs but not a running load.
        if (s.isLoadingDialogs || (!reset && !s.hasMoreDialogs) || !client.isConnected) return
        viewModelScope.launch {
            try {
                _state.update { it.copy(isLoadingDialogs = true) }
                // Paging uses the privateChatId of the last row as the cursor, and a reset or an
                // empty list sends 0. Example: rows ending with chat 57 request lastChatId = 57.
                val cursor = if (reset) null else s.dialogs.lastOrNull()
                val lastChatId = cursor?.privateChatId ?: 0
                val newItems = client.loadChats(lastChatId = lastChatId)
                // A reset replaces the list and a page appends to it. Exactly 20 items is taken to
                // mean more may follow, and any shorter page ends paging.
                _state.update { state ->
                    state.copy(
                        dialogs = if (reset) newItems else state.dialogs + newItems,
                        isLoadingDialogs = false,
                        hasMoreDialogs = newItems.size == 20,
                    )
                }
                // After a reset, the new rows get their online status at once instead of waiting
                // for the next loop pass.
                if (reset) pollOnlineStatusForCurrentScreen()
            } catch (e: Exception) {
                Log.e(TAG, "loadChats error: ${e.message}")
                // The loading flag is cleared on failure, so the guard doesn't block the next
                // call.
                _state.update { it.copy(isLoadingDialogs = false, snackbar = appCtx.getString(R.string.msg_load_dialogs_error)) }
            }
        }
    }

    // ─── Loading messages ─────────────────────────────────────────────────────

    fun loadMessages(targetLogin: String, reset: Boolean = false) {
        // Snapshot used for both the guard and the cursor.
        val s = _state.value
        // A reset (a chat opened) runs even while another chat's page is still loading.
        if ((!reset && (s.isLoadingMessages || !s.hasMoreMessages)) || !client.isConnected) return
        viewModelScope.launch {
            try {
                _state.update { it.copy(isLoadingMessages = true) }
                // The cursor is the smallest confirmed id, which is the last entry of the
                // newest-first list. Negative temporary ids are excluded. Example: ids [-17, 90,
                // 85, 80] give cursor 80. A reset, or a list with no confirmed ids, sends 0.
                val cursor = if (!reset) s.messages.filter { it.messageId > 0 }.minOfOrNull { it.messageId } ?: 0L else 0L
                val page = client.loadMessages(targetLogin, startMessageId = if (reset) 0L else cursor)
                val me = currentLogin
                // isOwn is set here by comparing the sender with the current login, overwriting
                // the value the page carried.
                val msgs = page.messages.map { it.copy(isOwn = it.senderLogin == me) }
                // The merge runs inside update against the latest list. On reset only negative-id
                // messages survive; when paging, all existing ones do. Example: existing [-5, 100,
                // 99] and page [98, 97] give [-5, 100, 99, 98, 97].
                _state.update { state ->
                    // A page for a chat that is no longer open is dropped.
                    if (state.chatTargetLogin != targetLogin) return@update state
                    // Unconfirmed own messages (negative ids) stay and sort as the newest.
                    val merged = (msgs + state.messages.filter { !reset || it.messageId < 0 })
                        .sortedByDescending { if (it.messageId < 0) Long.MAX_VALUE else it.messageId }
                    // chatId comes from the page. Pushes and delete refreshes later use it to
                    // recognise this chat. Both block flags are refreshed from the page.
                    state.copy(
                        chatId = page.privateChatId,
                        messages = merged,
                        isLoadingMessages = false,
                        hasMoreMessages = page.hasMore,
                        isBlockedByMe = page.isBlockedByMe,
                        isBlockedByInterlocutor = page.isBlockedByInterlocutor,
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadMessages error: ${e.message}")
                // isLoadingMessages is cleared so paging can be tried again.
                _state.update { it.copy(isLoadingMessages = false, snackbar = appCtx.getString(R.string.msg_load_messages_error)) }
            }
        }
    }

    /**
     * Does nothing when no chat is open. Otherwise it pages older messages under the loadMessages
     * guard.
     */
    fun loadMoreMessages() {
        val target = _state.value.chatTargetLogin
        if (target.isNotEmpty()) loadMessages(target, reset = false)
    }

    // ─── Sending messages ─────────────────────────────────────────────────────

    fun sendMessage(text: String) {
        val s = _state.value
        // ifEmpty with return leaves the whole function when no chat target is set.
        val target = s.chatTargetLogin.ifEmpty { return }
        // Blank text is never sent, and never used for an edit either.
        if (text.isBlank()) return

        // While editing, the text replaces the edited message instead of being sent as a new one.
        // Edit mode ends at once, without waiting for the server.
        if (s.editingMessage != null) {
            editMessage(s.editingMessage.messageId, text)
            _state.update { it.copy(editingMessage = null) }
            return
        }

        // The reply target is read before it is cleared, so the pending message keeps its id.
        val replyTo = s.replyTo
        val replyToId = replyTo?.messageId
        _state.update { it.copy(replyTo = null) }

        // Temporary negative id until the server confirms
        val tempId = -System.currentTimeMillis()
        // The id is the negated current time, so it is negative. That makes it sort above
        // confirmed messages in loadMessages and makes deleteMessage remove it only locally.
        val pending = ChatMessage(
            messageId = tempId,
            senderLogin = currentLogin,
            text = text,
            replyToMessageId = replyToId,
            sentAt = Instant.now().toString(),
            editedAt = null,
            isOwn = true,
            status = MessageStatus.Pending,
        )
        // Put in front because the list is kept newest first.
        _state.update { it.copy(messages = listOf(pending) + it.messages) }
        doSend(target, pending)
    }

    /**
     * Sends the message and reconciles the pending copy with the confirmed one. Both first sends
     * and retries use it.
     */
    private fun doSend(target: String, pending: ChatMessage) {
        viewModelScope.launch {
            try {
                val result = client.sendMessage(target, pending.text, pending.replyToMessageId)
                // The confirmed copy keeps the text and reply id, and takes its id and time from
                // the server.
                val confirmed = pending.copy(
                    messageId = result.messageId,
                    sentAt = result.sentAt,
                    status = MessageStatus.Sent,
                )
                // Three cases are decided inside update. If the confirmed id is already present,
                // as handleNewMessagePush may add it first, the pending copy is just removed. If
                // the pending copy is present, it is replaced in place. Otherwise the confirmed
                // message is put in front.
                _state.update { state ->
                    val alreadyConfirmed = state.messages.any { it.messageId == confirmed.messageId }
                    state.copy(
                        chatId = if (state.chatId == 0) result.privateChatId else state.chatId,
                        messages = when {
                            alreadyConfirmed -> state.messages.filter { it.messageId != pending.messageId }
                            state.messages.any { it.messageId == pending.messageId } ->
                                state.messages.map { if (it.messageId == pending.messageId) confirmed else it }
                            else -> listOf(confirmed) + state.messages
                        }
                    )
                }
                // Moves the row to the top of its pinned or unpinned group. Nothing happens when
                // no row exists for this login.
                updateDialogAfterSend(target, pending.text, result.sentAt)
            } catch (e: Exception) {
                Log.e(TAG, "sendMessage error: ${e.message}")
                // On failure the message stays, marked Failed, so retryMessage or the next
                // onKeysReady can send it again.
                _state.update { state ->
                    state.copy(messages = state.messages.map {
                        if (it.messageId == pending.messageId) it.copy(status = MessageStatus.Failed) else it
                    })
                }
            }
        }
    }

    /**
     * Only a message that matches the id and is Failed is retried; anything else returns. It is
     * set back to Pending and resent under the same temporary id, so doSend finds and replaces it
     * the same way.
     */
    fun retryMessage(tempId: Long) {
        val target = _state.value.chatTargetLogin
        val msg = _state.value.messages.firstOrNull { it.messageId == tempId && it.status == MessageStatus.Failed } ?: return
        _state.update { s ->
            s.copy(messages = s.messages.map { if (it.messageId == tempId) it.copy(status = MessageStatus.Pending) else it })
        }
        doSend(target, msg)
    }

    /**
     * Runs on onKeysReady and covers only the failed messages in the currently loaded list.
     */
    private fun retryAllFailed() {
        _state.value.messages.filter { it.status == MessageStatus.Failed }
            .forEach { retryMessage(it.messageId) }
    }

    // ─── Editing ──────────────────────────────────────────────────────────────

    private fun editMessage(messageId: Long, newText: String) {
        // The list changes only after the server accepts the edit, with editedAt set to local
        // time. On failure the snackbar shows the exception's text, or a generic one when it has
        // none.
        viewModelScope.launch {
            try {
                client.editMessage(messageId, newText)
                _state.update { s ->
                    s.copy(messages = s.messages.map { msg ->
                        if (msg.messageId == messageId) msg.copy(text = newText, editedAt = Instant.now().toString()) else msg
                    })
                }
            } catch (e: Exception) {
                _state.update { it.copy(snackbar = e.message ?: appCtx.getString(R.string.msg_edit_error)) }
            }
        }
    }

    // ─── Deleting ─────────────────────────────────────────────────────────────

    fun deleteMessage(messageId: Long) {
        // An unsent message (temporary id) is deleted only locally
        if (messageId < 0L) {
            _state.update { s -> s.copy(messages = s.messages.filter { it.messageId != messageId }) }
            return
        }
        // A confirmed message is removed locally only after the server call succeeds. On failure
        // the list is unchanged and a snackbar shows.
        viewModelScope.launch {
            try {
                client.deleteMessage(messageId)
                _state.update { s -> s.copy(messages = s.messages.filter { it.messageId != messageId }) }
            } catch (e: Exception) {
                _state.update { it.copy(snackbar = e.message ?: appCtx.getString(R.string.msg_delete_error)) }
            }
        }
    }

    // ─── Replyto / Edit ───────────────────────────────────────────────────────

    fun setReplyTo(message: ChatMessage?) { _state.update { it.copy(replyTo = message, editingMessage = null) } }
    /**
     * Reply and edit modes exclude each other: setting one clears the other.
     */
    fun setEditingMessage(message: ChatMessage?) { _state.update { it.copy(editingMessage = message, replyTo = null) } }
    fun cancelReplyOrEdit() { _state.update { it.copy(replyTo = null, editingMessage = null) } }

    // ─── Typing indicator ─────────────────────────────────────────────────────

    fun onUserTyping() {
        // Throttled to one typing signal per second. Example: calls at 0, 400 and 1100 ms send at
        // 0 and 1100. The time is stored before the target check, so a call with no open chat
        // still starts a new one-second window.
        val now = System.currentTimeMillis()
        if (now - lastTypingSentMs < 1000L) return
        lastTypingSentMs = now
        val target = _state.value.chatTargetLogin.ifEmpty { return }
        client.sendTyping(target)
    }

    /**
     * Marks the dialog row as typing, and the chat header too when that chat is open, then
     * schedules clearing after 3 seconds. Each push for the login restarts the countdown, so
     * steady pushes keep the indicator on.
     */
    private fun showTypingForLogin(login: String) {
        _state.update { s -> s.copy(dialogs = s.dialogs.map { if (it.interlocutorLogin == login) it.copy(isTyping = true) else it }) }
        if (login == _state.value.chatTargetLogin) _state.update { it.copy(isInterlocutorTyping = true) }
        typingCleanupJobs[login]?.cancel()
        typingCleanupJobs[login] = viewModelScope.launch {
            delay(3000L)
            // Clearing works on the state at that moment, so the header flag is reset only if that
            // login's chat is still open.
            _state.update { s ->
                s.copy(
                    dialogs = s.dialogs.map { if (it.interlocutorLogin == login) it.copy(isTyping = false) else it },
                    isInterlocutorTyping = if (s.chatTargetLogin == login) false else s.isInterlocutorTyping,
                )
            }
        }
    }

    // ─── Pinning ─────────────────────────────────────────────────────────────

    fun togglePin(targetLogin: String, pinned: Boolean) {
        // Applies the value the server returns, which may differ from the one asked for, then
        // re-sorts the list with pinned rows first.
        viewModelScope.launch {
            try {
                val confirmed = client.togglePin(targetLogin, pinned)
                _state.update { s ->
                    val updated = s.dialogs.map { if (it.interlocutorLogin == targetLogin) it.copy(isPinned = confirmed) else it }
                    s.copy(dialogs = sortDialogs(updated))
                }
            } catch (e: Exception) {
                _state.update { it.copy(snackbar = e.message ?: appCtx.getString(R.string.msg_generic_error)) }
            }
        }
    }

    // ─── Muting notifications ─────────────────────────────────────────────────

    fun toggleMute(targetLogin: String, muted: Boolean) {
        viewModelScope.launch {
            try {
                // The server's returned value goes to the row, and to the header flag when that
                // chat is open.
                val confirmed = client.toggleNotifications(targetLogin, muted)
                _state.update { s ->
                    s.copy(
                        dialogs = s.dialogs.map { if (it.interlocutorLogin == targetLogin) it.copy(notificationsMuted = confirmed) else it },
                        isMuted = if (s.chatTargetLogin == targetLogin) confirmed else s.isMuted,
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(snackbar = e.message ?: appCtx.getString(R.string.msg_generic_error)) }
            }
        }
    }

    // ─── Deleting a chat ─────────────────────────────────────────────────────

    fun deleteChat(targetLogin: String) {
        // After the server deletes the chat, the row is removed, and an open chat with that person
        // falls back to the list.
        viewModelScope.launch {
            try {
                client.deleteChat(targetLogin)
                _state.update { s ->
                    s.copy(
                        screen = if (s.chatTargetLogin == targetLogin) MessagingScreen.DialogsList else s.screen,
                        dialogs = s.dialogs.filter { it.interlocutorLogin != targetLogin },
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(snackbar = e.message ?: appCtx.getString(R.string.msg_delete_error)) }
            }
        }
    }

    // ─── Blocking ─────────────────────────────────────────────────────────────

    fun blockUser(targetLogin: String) {
        // The open-chat flags change only when the target is the open chat. The row and the
        // snackbar are updated in every successful case.
        viewModelScope.launch {
            try {
                val result = client.blockUser(targetLogin)
                _state.update { s ->
                    s.copy(
                        isBlockedByMe = if (s.chatTargetLogin == targetLogin) result.isBlockedByMe else s.isBlockedByMe,
                        isBlockedByInterlocutor = if (s.chatTargetLogin == targetLogin) result.isBlockedByInterlocutor else s.isBlockedByInterlocutor,
                    )
                }
                updateDialogBlockStatus(targetLogin, result.isBlockedByMe, result.isBlockedByInterlocutor)
                _state.update { it.copy(snackbar = appCtx.getString(R.string.user_blocked)) }
            } catch (e: Exception) {
                _state.update { it.copy(snackbar = e.message ?: appCtx.getString(R.string.msg_generic_error)) }
            }
        }
    }

    /**
     * Same flow as blockUser, using the unblock result and snackbar.
     */
    fun unblockUser(targetLogin: String) {
        viewModelScope.launch {
            try {
                val result = client.unblockUser(targetLogin)
                _state.update { s ->
                    s.copy(
                        isBlockedByMe = if (s.chatTargetLogin == targetLogin) result.isBlockedByMe else s.isBlockedByMe,
                        isBlockedByInterlocutor = if (s.chatTargetLogin == targetLogin) result.isBlockedByInterlocutor else s.isBlockedByInterlocutor,
                    )
                }
                updateDialogBlockStatus(targetLogin, result.isBlockedByMe, result.isBlockedByInterlocutor)
                _state.update { it.copy(snackbar = appCtx.getString(R.string.user_unblocked)) }
            } catch (e: Exception) {
                _state.update { it.copy(snackbar = e.message ?: appCtx.getString(R.string.msg_generic_error)) }
            }
        }
    }

    // ─── Search ───────────────────────────────────────────────────────────────

    fun openSearch()  { _state.update { it.copy(isSearching = true, searchQuery = "", searchResults = emptyList()) } }
    /**
     * Closing keeps the last query and results. openSearch resets them.
     */
    fun closeSearch() { _state.update { it.copy(isSearching = false) } }

    /**
     * Debounced by 150 ms. Each keystroke cancels the pending job, so only a query followed by a
     * 150 ms pause reaches the server. A blank query clears the results at once, with no request.
     */
    fun onSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
        searchJob?.cancel()
        if (query.isBlank()) { _state.update { it.copy(searchResults = emptyList(), isSearchLoading = false) }; return }
        searchJob = viewModelScope.launch {
            delay(150L)
            // While offline the search is skipped quietly.
            if (!client.isConnected) return@launch
            _state.update { it.copy(isSearchLoading = true) }
            try {
                val results = client.searchUsers(query)
                _state.update { it.copy(searchResults = results, isSearchLoading = false) }
            } catch (_: Exception) {
                // Errors only clear the loading flag, and the earlier results stay shown.
                _state.update { it.copy(isSearchLoading = false) }
            }
        }
    }

    // ─── Dialog / message menu ────────────────────────────────────────────────

    fun showDialogMenu(dialog: DialogItem)      { _state.update { it.copy(dialogMenuTarget = dialog) } }
    fun dismissDialogMenu()                     { _state.update { it.copy(dialogMenuTarget = null) } }
    fun showMessageMenu(message: ChatMessage)   { _state.update { it.copy(messageMenuTarget = message) } }
    fun dismissMessageMenu()                    { _state.update { it.copy(messageMenuTarget = null) } }
    /**
     * Only one snackbar text is held, and any new one replaces a text not yet cleared.
     */
    fun clearSnackbar()                         { _state.update { it.copy(snackbar = null) } }

    // ─── Online status ────────────────────────────────────────────────────────

    private fun startOnlinePolling() {
        // The old loop is cancelled first, so only one runs. Each pass polls at once and then
        // waits 30 seconds. The loop ends only when cancelled, here or in onCleared.
        onlinePollingJob?.cancel()
        onlinePollingJob = viewModelScope.launch {
            while (true) {
                pollOnlineStatusForCurrentScreen()
                delay(30000L)
            }
        }
    }

    /**
     * Polls the people visible on the current screen: the open chat's login, or every dialog's
     * login. Each call launches its own coroutine, so calls can overlap.
     */
    private fun pollOnlineStatusForCurrentScreen() {
        viewModelScope.launch {
            if (!client.isConnected) return@launch
            val s = _state.value
            val logins = when (s.screen) {
                is MessagingScreen.Chat -> listOf(s.chatTargetLogin)
                is MessagingScreen.DialogsList -> s.dialogs.map { it.interlocutorLogin }
            }.filter { it.isNotEmpty() }
            if (logins.isEmpty()) return@launch
            // A failed check is ignored until the next pass.
            val statuses = try { client.checkOnlineStatus(logins) } catch (_: Exception) { return@launch }
            _state.update { state ->
                val patchedDialogs = state.dialogs.map { d ->
                    val st = statuses.firstOrNull { it.login == d.interlocutorLogin }
                    // Rows missing from the answer keep their previous status.
                    if (st != null) d.copy(isOnline = st.isOnline, showOnlineStatus = st.showOnlineStatus, lastOnlineApprox = st.lastOnlineApprox)
                    else d
                }
                // The header keeps its old info when the answer has no entry for the open chat.
                val patchedChat = statuses.firstOrNull { it.login == state.chatTargetLogin } ?: state.interlocutorOnlineInfo
                state.copy(dialogs = patchedDialogs, interlocutorOnlineInfo = patchedChat)
            }
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private fun handleNewMessagePush(push: PushNewMessage) {
        // A push belongs to the open chat when its chat id matches or its sender is the open
        // interlocutor. The sender test also matches while chatId is not yet known for this chat.
        val s = _state.value
        if (s.chatId == push.private_chat_id || s.chatTargetLogin == push.sender_login) {
            val incoming = ChatMessage(
                messageId = push.message_id,
                senderLogin = push.sender_login,
                text = push.text,
                replyToMessageId = push.reply_to_message_id,
                sentAt = push.sent_at,
                editedAt = null,
                isOwn = push.sender_login == currentLogin,
            )
            // A message whose id is already present is skipped, so a message that doSend already
            // confirmed isn't added twice.
            _state.update { state ->
                if (state.messages.any { it.messageId == incoming.messageId }) state
                else state.copy(messages = listOf(incoming) + state.messages)
            }
        }
        // Update the dialogs list
        _state.update { state ->
            val existing = state.dialogs.firstOrNull { it.privateChatId == push.private_chat_id }
            // No unread increment while that sender's chat is on screen, or when the message is
            // mine.
            val isInCurrentChat = state.screen is MessagingScreen.Chat && state.chatTargetLogin == push.sender_login
            // Example: a row with 2 unread and a push from a sender whose chat isn't open gives 3.
            // A chat without a row starts at 1.
            val newUnread = if (isInCurrentChat || push.sender_login == currentLogin) 0 else (existing?.unreadCount ?: 0) + 1
            // Typing is cleared because the message has arrived.
            val updated = existing?.copy(lastMessageText = push.text, lastMessageSentAt = push.sent_at, unreadCount = newUnread, isTyping = false)
                // My own message from another device names no interlocutor; loadChats brings that
                // chat in.
                ?: if (push.sender_login == currentLogin) return@update state else DialogItem(
                    privateChatId = push.private_chat_id,
                    interlocutorLogin = push.sender_login,
                    interlocutorName = push.sender_name,
                    interlocutorAvatarUrl = push.sender_avatar_medium_url,
                    lastMessageText = push.text,
                    lastMessageSentAt = push.sent_at,
                    unreadCount = if (push.sender_login != currentLogin) 1 else 0,
                )
            // The row is removed and then inserted again at the top of its group. A pinned row
            // goes to index 0, and an unpinned one goes right after the last pinned row. Example:
            // [P1, P2, U1] with an unpinned update gives [P1, P2, new, U1]. With all rows pinned
            // it goes to the end.
            val withoutOld = state.dialogs.filter { it.privateChatId != push.private_chat_id }
            val insertIdx = if (updated.isPinned) 0 else withoutOld.indexOfFirst { !it.isPinned }.let { if (it < 0) withoutOld.size else it }
            val newDialogs = withoutOld.toMutableList().apply { add(insertIdx, updated) }
            state.copy(dialogs = newDialogs)
        }
    }

    /**
     * Same reordering as for incoming messages, matched by login instead of chat id. Unread counts
     * are left alone.
     */
    private fun updateDialogAfterSend(targetLogin: String, text: String, sentAt: String) {
        _state.update { s ->
            val existing = s.dialogs.firstOrNull { it.interlocutorLogin == targetLogin } ?: return@update s
            val updated = existing.copy(lastMessageText = text, lastMessageSentAt = sentAt)
            val filtered = s.dialogs.filter { it.interlocutorLogin != targetLogin }
            val idx = if (updated.isPinned) 0 else filtered.indexOfFirst { !it.isPinned }.let { if (it < 0) filtered.size else it }
            val newDialogs = filtered.toMutableList().apply { add(idx, updated) }
            s.copy(dialogs = newDialogs)
        }
    }

    /**
     * null keeps the row's current value for that flag.
     */
    private fun updateDialogBlockStatus(login: String, byMe: Boolean?, byInterlocutor: Boolean?) {
        _state.update { s ->
            s.copy(dialogs = s.dialogs.map {
                if (it.interlocutorLogin == login) it.copy(
                    isBlockedByMe = byMe ?: it.isBlockedByMe,
                    isBlockedByInterlocutor = byInterlocutor ?: it.isBlockedByInterlocutor,
                ) else it
            })
        }
    }

    /**
     * Runs only for the open chat, since only its messages are loaded. The newest remaining
     * message, first in the list, becomes the row's last message. With none left, the text is
     * empty and the time null.
     */
    private fun refreshDialogLastMessage(chatId: Int) {
        val s = _state.value
        if (s.chatId == chatId) {
            val last = s.messages.firstOrNull()
            _state.update { state ->
                state.copy(dialogs = state.dialogs.map {
                    if (it.privateChatId == chatId) it.copy(lastMessageText = last?.text ?: "", lastMessageSentAt = last?.sentAt)
                    else it
                })
            }
        }
    }

    /**
     * Looks the person up through user search and takes the entry whose login matches exactly. The
     * result is dropped if another chat was opened in the meantime, and errors are ignored.
     */
    private fun fetchInterlocutorProfile(targetLogin: String) {
        viewModelScope.launch {
            try {
                val results = client.searchUsers(targetLogin)
                val found = results.firstOrNull { it.login == targetLogin }
                if (found != null && _state.value.chatTargetLogin == targetLogin) {
                    _state.update { it.copy(chatTargetName = found.displayName, chatTargetAvatarUrl = found.avatarMediumUrl) }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Pinned rows first, then by lastMessageSentAt descending. Only togglePin uses it; the other
     * paths insert rows at a computed index.
     */
    private fun sortDialogs(list: List<DialogItem>): List<DialogItem> =
        list.sortedWith(compareByDescending<DialogItem> { it.isPinned }.thenByDescending { it.lastMessageSentAt })

    // ─── Cleanup ──────────────────────────────────────────────────────────────

    override fun onCleared() {
        // The jobs are cancelled so no polling, reconnect or typing timer outlives the ViewModel.
        super.onCleared()
        onlinePollingJob?.cancel()
        reconnectJob?.cancel()
        typingCleanupJobs.values.forEach { it.cancel() }
        // Set before disconnecting, so the Disconnected state this produces doesn't call
        // startFreshConnection.
        intentionalDisconnect = true
        // viewModelScope is already cancelled here, so the disconnect runs in a scope of its own.
        CoroutineScope(Dispatchers.IO).launch { client.disconnect() }
    }
}
