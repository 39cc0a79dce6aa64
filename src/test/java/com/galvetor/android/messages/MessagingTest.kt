/*
 * Robolectric Compose UI tests of the messaging screens. Each test logs in a fresh account, opens
 * the dialog list or a chat, and acts on the screen, while the other account is a real hub client
 * made by peer(). That peer feeds the screen by sending and typing, and it also observes the
 * screen: its new, edited and deleted callbacks append text lines to pushes, which tests poll with
 * waitUntil. Every peer is kept in peers so the @After step can disconnect it after the activity
 * closes. Two tests skip the UI and drive MessagingViewModel through a ViewModelStore of their
 * own, which they clear themselves.
 */
package com.galvetor.android.messages

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.ViewModelStore
import com.galvetor.android.AppTest
import com.galvetor.android.R
import com.galvetor.android.core.messaging.realtime.SignalRMessagingClient
import com.galvetor.android.feature.messages.MessagingViewModel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessagingTest : AppTest() {
    /**
     * Every client peer() creates is kept here so closePeers can disconnect all of them; a client
     * made any other way stays connected after the test.
     */
    private val peers = mutableListOf<SignalRMessagingClient>()
    /**
     * Copy-on-write because the hub callbacks may append from the client's own threads while the
     * test thread reads the list inside waitUntil.
     */
    private val pushes = CopyOnWriteArrayList<String>()

    @After
    fun closePeers() {
        // runCatching swallows a failure here, as for a test that never launched the activity, so
        // the peers below still get disconnected.
        runCatching { scenario.close() }
        runBlocking { peers.forEach { it.disconnect() } }
    }

    /** The other account, driven through the app's own hub client; its pushes land in [pushes]. */
    private fun peer(account: Account) = SignalRMessagingClient().also { c ->
        peers += c
        // Lines read like "new hello there reply=false"; the flag is true only when the pushed
        // message carries a reply_to_message_id, which sendMessageAndReply checks.
        c.onNewMessage = { pushes += "new ${it.text} reply=${it.reply_to_message_id != null}" }
        c.onMessageEdited = { pushes += "edited ${it.new_text}" }
        c.onMessageDeleted = { pushes += "deleted ${it.message_id}" }
        runBlocking { c.connect(account.login, account.token) }
        // A return from connect is not taken as proof; the peer is handed back only once
        // isConnected reports true.
        waitUntil("peer connected") { c.isConnected }
    }

    /**
     * Sends one text at a time in argument order, so the last text becomes the chat's newest
     * message, as the preview and pin tests expect.
     */
    private fun SignalRMessagingClient.send(to: Account, vararg texts: String) = runBlocking { texts.forEach { sendMessage(to.login, it) } }

    private fun openList(me: Account) {
        logIn(me); launch()
        // The activity starts on the profile, whose messages button must exist before it can be
        // clicked.
        waitUntil("profile") { compose.onAllNodesWithContentDescription(str(R.string.profile_messages)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(str(R.string.profile_messages)).performClick()
    }

    /** Opens the chat with [other] the way a message notification does (messages?chatWith=<login>), once connected. */
    private fun openChat(me: Account, other: Account) {
        logIn(me); launch("type" to "PrivateMessage", "sender_login" to other.login)
        waitForText(str(R.string.chat_message_hint))
        // The hint can show while the connecting label still does; waiting for that label to go
        // lets callers send at once.
        waitUntil("connected") { count(str(R.string.msg_connecting)) == 0 }
    }

    private fun type(text: String) {
        // Replacement rather than input, so whatever the field already holds, such as the text of
        // a message being edited, is overwritten.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription(str(R.string.cd_send)).performClick()
    }

    private fun click(text: String) {
        // onNodeWithText(...).performClick fails unless exactly one node matches, so the text is
        // awaited first.
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    // A long press can be lost while the bubble recomposes under Robolectric: press again until the menu shows.
    private fun openMenu(text: String, item: Int) = waitUntil("menu of '$text'") {
        // Presses only while the item is missing, so an open menu is not pressed again; each poll
        // of waitUntil retries until the item appears.
        if (count(str(item)) == 0) compose.onNodeWithText(text).performTouchInput { longClick() }
        count(str(item)) > 0
    }

    private fun menuOf(text: String, item: Int) {
        openMenu(text, item)
        click(str(item))
    }

    /**
     * Done once no node carries the sending description; tests wait for this before opening the
     * menu of a bubble they just sent.
     */
    private fun sent() = waitUntil("sent") {
        compose.onAllNodesWithContentDescription(str(R.string.cd_sending)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * The unmerged tree finds the text node itself even inside a merged clickable row; a smaller
     * top means higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun dialogListShowsChatWithUnreadCount() {
        val me = newAccount(); val other = newAccount()
        peer(other).send(me, "first", "second")
        openList(me)
        waitForText(other.login)
        assertTrue(count("second") > 0)
        // Exact match, so a 2 inside a login or a time does not count; exactly one such node means
        // the dialog shows two unread.
        assertEquals(1, count("2", substring = false))
    }

    @Test
    fun openingChatLoadsHistoryAndPagesBack() {
        val me = newAccount(); val other = newAccount()
        val peer = peer(other)
        peer.send(me, *Array(35) { "m${it + 1}" })
        openList(me)
        waitForText(other.login)
        click(other.login)
        waitForText("m35")
        waitForText("m34") // the chat's history, not the list's preview
        // A new message below the newest one in view is scrolled into view.
        peer.send(me, "m36")
        waitUntil("m36 shown") { runCatching { compose.onNodeWithText("m36").assertIsDisplayed() }.isSuccess }
        // Exact match, since m1 is a substring of m10 to m19 and m30 to m36; zero shows the first
        // page stopped short of the oldest message.
        assertEquals(0, count("m1", substring = false))
        // Scrolling far into the loaded history is what lets the list ask for the older page.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(29)
        // Index 34 exists only once the older page is in.
        waitUntil("older page") { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(34) }.isSuccess }
        // Exactly one node reading m1: the oldest message has arrived, and only once.
        waitUntil("m1") { count("m1", substring = false) == 1 }
    }

    /** A view model of [store], as the messaging route gets it, connected for the logged-in account. */
    private fun connectedViewModel(store: ViewModelStore) =
        ViewModelProvider(store, AndroidViewModelFactory.getInstance(app))[MessagingViewModel::class.java].also { it.connect() }

    @Test
    fun openingAnotherChatWhileOneLoadsShowsTheOther() {
        val me = newAccount(); val a = newAccount(); val b = newAccount()
        peer(a).send(me, "from a")
        peer(b).send(me, "from b")
        logIn(me)
        val store = ViewModelStore()
        val vm = connectedViewModel(store)
        // a and b each sent one message, so two dialogs mean the list has loaded.
        waitFor { vm.state.value.dialogs.size == 2 }
        // b's chat opens without waiting for a's history, so a's load can still be running when
        // b's starts.
        vm.openChat(a.login); vm.navigateBack(); vm.openChat(b.login)
        waitFor { vm.state.value.messages.isNotEmpty() && !vm.state.value.isLoadingMessages }
        // Only b's message: nothing from a's late load may end up in the chat on screen.
        assertEquals(listOf("from b"), vm.state.value.messages.map { it.text })
        // This store belongs to no activity, so it is cleared here to release the view model.
        store.clear()
    }

    @Test
    fun clearedViewModelDisconnects() {
        val me = newAccount(); val other = newAccount()
        val peer = peer(other)
        logIn(me)
        val store = ViewModelStore()
        connectedViewModel(store)
        // Asks the hub, through the peer, whether me is online; single() holds because exactly one
        // login is asked about.
        fun online() = runBlocking { peer.checkOnlineStatus(listOf(me.login)) }.single().isOnline
        waitFor { online() }
        // Clearing the store clears the view model; the test passes only if that drops its
        // connection and the peer then sees me offline.
        store.clear()
        waitFor { !online() }
    }

    @Test
    fun sendMessageAndReply() {
        val me = newAccount(); val other = newAccount()
        peer(other)
        openChat(me, other)
        type("hello there")
        // The peer receiving the push proves the server took the send before the bubble's menu is
        // used.
        waitUntil("push") { "new hello there reply=false" in pushes }
        sent()
        // Choosing Reply makes the next send a reply, which the push then reports as reply=true.
        menuOf("hello there", R.string.post_reply)
        type("a reply")
        waitUntil("reply push") { "new a reply reply=true" in pushes }
    }

    @Test
    fun editAndDeleteMessage() {
        val me = newAccount(); val other = newAccount()
        peer(other)
        openChat(me, other)
        type("draft")
        sent()
        // After Edit, type replaces the draft text and sends it as the edit.
        menuOf("draft", R.string.chat_edit)
        type("final")
        waitUntil("edit push") { "edited final" in pushes }
        waitForText(str(R.string.chat_edited_short))
        menuOf("final", R.string.common_delete)
        // The test cannot know the deleted id, so any deleted push counts; the bubble must also be
        // gone.
        waitUntil("delete push") { pushes.any { it.startsWith("deleted") } && count("final") == 0 }
    }

    @Test
    fun otherSideTypingShows() {
        val me = newAccount(); val other = newAccount()
        val client = peer(other)
        openChat(me, other)
        client.sendTyping(me.login)
        waitForText(str(R.string.msg_typing))
    }

    @Test
    fun blockStopsSendingAndUnblockRestores() {
        val me = newAccount(); val other = newAccount()
        openChat(me, other)
        compose.onNodeWithContentDescription(str(R.string.cd_menu)).performClick()
        click(str(R.string.blacklist_block))
        waitForText(str(R.string.chat_blocked_by_me))
        // The input and its hint are gone, so nothing can be sent while blocked.
        assertEquals(0, count(str(R.string.chat_message_hint)))
        compose.onNodeWithContentDescription(str(R.string.cd_menu)).performClick()
        click(str(R.string.blacklist_unblock))
        waitForText(str(R.string.chat_message_hint))
    }

    @Test
    fun pinMovesDialogFirst() {
        val me = newAccount(); val older = newAccount(); val newer = newAccount()
        peer(older).send(me, "old one")
        peer(newer).send(me, "new one")
        openList(me)
        waitForText(older.login)
        // newer's message was sent second, so without pins its row sits above older's.
        assertTrue(top(newer.login) < top(older.login))
        menuOf(older.login, R.string.msg_pin)
        // After pinning, older's row moves above even though its message is older.
        waitUntil("pinned first") { top(older.login) < top(newer.login) }
    }

    @Test
    fun muteFlips() {
        val me = newAccount(); val other = newAccount()
        peer(other).send(me, "hi")
        openList(me)
        waitForText(other.login)
        menuOf(other.login, R.string.msg_notif_off)
        // Waits for the menu to close after the mute item is chosen.
        waitUntil("muted") { count(str(R.string.msg_notif_off)) == 0 }
        // The reopened menu must now offer the unmute item; openMenu's wait is the check.
        openMenu(other.login, R.string.msg_notif_on)
    }

    @Test
    fun deleteChatRemovesIt() {
        val me = newAccount(); val other = newAccount()
        peer(other).send(me, "hi")
        openList(me)
        waitForText(other.login)
        menuOf(other.login, R.string.msg_delete_dialog)
        waitForText(str(R.string.msg_no_dialogs))
        // The login appears nowhere once the chat is deleted, not even in the list.
        assertEquals(0, count(other.login))
    }

    @Test
    fun searchFindsUserAndOpensNewChat() {
        val me = newAccount(); val other = newAccount()
        openList(me)
        waitForText(str(R.string.msg_no_dialogs))
        compose.onNodeWithContentDescription(str(R.string.msg_new_message)).performClick()
        waitForText(str(R.string.msg_start_hint))
        compose.onNode(hasSetTextAction()).performTextInput(other.login)
        // The result row shows the login after an @, which keeps the click off the search field
        // that holds the bare login.
        click("@${other.login}")
        // A chat that was never written to opens with the empty-chat label.
        waitForText(str(R.string.msg_no_messages))
        assertTrue(count(other.login) > 0)
    }

    @Test
    fun chatWithRouteOpensThatChat() {
        val me = newAccount(); val other = newAccount()
        peer(other).send(me, "direct hello")
        // openChat uses the notification extras and skips the list, so the message must come from
        // the chat's own history.
        openChat(me, other)
        waitForText("direct hello")
        assertTrue(count(other.login) > 0)
    }
}
