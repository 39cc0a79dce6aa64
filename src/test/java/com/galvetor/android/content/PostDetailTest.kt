/*
 * Drives the post detail screen end to end against the stub server. Each test publishes a post for
 * owner through PostUploads and can seed server state through the before hook. It then logs a
 * viewer in and launches the app with a NewComment extra, so the app opens straight on that post.
 * UI steps go through send, click, clickCd and menu, which wait for their target node before
 * acting. Results are checked on screen and in the server store, which onServer reads inside
 * store.locked.
 */
package com.galvetor.android.content

import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.galvetor.android.AppTest
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.ALL_REACTIONS
import com.google.gson.JsonObject
import org.junit.Before
import org.junit.Test

class PostDetailTest : AppTest() {
    @Before
    fun images() = PostUploads.noCrossfade(app)

    /**
     * JUnit makes a new instance for every test method, so each test gets its own fresh owner and
     * viewer accounts.
     */
    private val owner = newAccount()
    private val me = newAccount()

    /** A post of [owner], opened by [viewer] as a comment notification opens it. */
    private fun openPost(viewer: Account, description: String = "a sunny day", before: (Int) -> Unit = {}): Int {
        // single() fails unless publish returned exactly one id, which it does for one
        // description.
        val id = PostUploads.publish(owner, description).single()
        // The hook runs before login and launch, so anything it seeds is already on the server
        // when the screen first loads.
        before(id)
        logIn(viewer)
        launch("type" to "NewComment", "post_id" to "$id")
        // Waiting for the description makes sure the post has loaded before the test goes on with
        // its id.
        waitForText(description)
        return id
    }

    /**
     * Adds a comment through the server API with the credentials of a, without touching the UI.
     */
    private fun comment(a: Account, id: Int, text: String) = post("post/addcomment", JsonObject().apply {
        addProperty("login", a.login); addProperty("auth_token", a.token); addProperty("post_id", id); addProperty("text", text)
    })

    /** Types [text] into the comment field and sends it; [shown] then appears in the list, the field empty. */
    private fun send(text: String, shown: String = text) {
        // onNode needs exactly one match, so this relies on the comment field being the only
        // editable node on the screen.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        clickCd(R.string.cd_send_comment)
        // The hint showing again means the field was cleared, and together with the shown text
        // this confirms the comment was accepted.
        waitUntil("'$shown' added") { count(str(R.string.post_add_comment_hint)) > 0 && count(shown) > 0 }
    }

    /** Clicks the one node showing [text] once any closing menu has gone. */
    private fun click(text: Int) {
        // onNodeWithText throws when several nodes match, so the count must be exactly one before
        // the click.
        waitUntil(str(text)) { compose.onAllNodesWithText(str(text)).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(str(text)).performClick()
    }

    private fun clickCd(cd: Int) {
        // Unlike click, any number of matches above zero is enough here.
        waitUntil(str(cd)) { compose.onAllNodesWithContentDescription(str(cd)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(str(cd)).performClick()
    }

    private fun menu(item: Int) { clickCd(R.string.cd_post_menu); click(item) }
    /**
     * Runs f with the store as receiver inside store.locked, so reads of posts, comments and saved
     * entries happen under the store's lock.
     */
    private fun <T> onServer(f: com.galvetor.stubserver.Store.() -> T) = server.store.locked(f)

    @Test
    fun showsPostAndAddsCommentAndReply() {
        openPost(me) { comment(owner, it, "thanks for looking") }
        waitForText(owner.login)
        waitForText("thanks for looking")
        // Reply fills the field with "@login " ahead of the typed text. For an owner with login
        // x1, the list then shows "@x1 you're welcome".
        click(R.string.post_reply)
        waitForText("@${owner.login} ")
        send("you're welcome", "@${owner.login} you're welcome")
        // A plain comment that is not a reply, so it is shown exactly as typed.
        send("nice light")
    }

    @Test
    fun emptyCommentIsRefused() {
        openPost(me)
        // Send is tapped while the field is still empty.
        clickCd(R.string.cd_send_comment)
        waitUntil("toast") { lastToast() == str(R.string.post_comment_empty) }
    }

    @Test
    fun deletesComment() {
        // The comment is written by the viewer, so the long-press menu offers Delete.
        val id = openPost(me) { comment(me, it, "remove me") }
        waitForText("remove me")
        compose.onNodeWithText("remove me").performTouchInput { longClick() }
        // The first Delete is in the long-press menu. The second confirms the dialog titled
        // post_delete_comment_title.
        click(R.string.common_delete)
        waitForText(str(R.string.post_delete_comment_title))
        click(R.string.common_delete)
        // Both the on-screen list and the server must have lost the comment.
        waitUntil("comment gone") { count("remove me") == 0 && onServer { comments.none { it.post.id == id } } }
    }

    @Test
    fun reactsAndWithdraws() {
        val id = openPost(me)
        // Returns the value of the viewer's entry in the post's reaction map, or null when the
        // viewer has none.
        fun reaction() = onServer { post(id)!!.reactions.entries.firstOrNull { it.key.login == me.login }?.value }
        // A double tap on the image sets the reaction the next wait expects, u2764.
        compose.onNodeWithContentDescription(str(R.string.cd_post_image)).performTouchInput { doubleClick() }
        waitUntil("heart") { reaction() == "u2764" }
        clickCd(R.string.cd_more_reactions)
        // Picker entries are the clickable nodes that sit inside a popup.
        val picker = hasClickAction() and hasAnyAncestor(isPopup())
        waitUntil("picker") { compose.onAllNodes(picker).fetchSemanticsNodes().isNotEmpty() }
        // The test relies on the picker listing reactions in ALL_REACTIONS order. Choosing the
        // reaction already set then withdraws it.
        compose.onAllNodes(picker)[ALL_REACTIONS.indexOf("u2764")].performClick()
        waitUntil("withdrawn") { reaction() == null }
    }

    @Test
    fun savesAndUnsaves() {
        val id = openPost(me)
        // True while a saved entry exists for this post and this viewer.
        fun saved() = onServer { saved.any { it.post.id == id && it.by.login == me.login } }
        menu(R.string.post_menu_save)
        waitUntil("saved") { saved() }
        // Once the post is saved, the menu item reads unsave instead of save.
        menu(R.string.post_menu_unsave)
        waitUntil("unsaved") { !saved() }
    }

    @Test
    fun ownerEditsArchivesUnarchivesDeletes() {
        // The owner opens their own post, so the menu offers edit, archive and delete.
        val id = openPost(owner, "old words")
        menu(R.string.post_menu_edit)
        // The editor adds a second editable node beside the comment field.
        waitUntil("editor") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        // The description editor is the editable node that still holds the old text.
        compose.onNode(hasSetTextAction() and hasText("old words")).performTextReplacement("new words")
        click(R.string.common_save)
        waitUntil("edited") { onServer { post(id)!!.description } == "new words" }

        menu(R.string.post_menu_archive)
        waitUntil("archived") { onServer { post(id)!!.archived } }
        // After archiving, the app is back on the own profile, where the edit profile button
        // shows.
        waitForText(str(R.string.edit_profile_button_text))
        scenario.close()
        // Relaunching with the same extra reopens the post, which is now archived.
        launch("type" to "NewComment", "post_id" to "$id")
        waitForText("new words")
        menu(R.string.post_menu_unarchive)
        waitUntil("unarchived") { onServer { !post(id)!!.archived } }

        menu(R.string.common_delete)
        // The post's own delete dialog is titled post_delete_title, unlike the comment dialog.
        waitForText(str(R.string.post_delete_title))
        click(R.string.common_delete)
        // post(id) returns null once the post is gone from the store.
        waitUntil("deleted") { onServer { post(id) == null } }
    }
}
