package com.galvetor.android.content

import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import com.galvetor.android.AppTest
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.ALL_REACTIONS
import com.google.gson.JsonObject
import org.junit.Before
import org.junit.Test

class PostDetailTest : AppTest() {
    @Before
    fun setUp() = PostUploads.setUp(this)

    private val owner = newAccount()
    private val me = newAccount()

    /** A post of [owner], opened by [viewer] as a comment notification opens it. */
    private fun openPost(viewer: Account, description: String = "a sunny day", before: (Int) -> Unit = {}): Int {
        val id = PostUploads.publish(owner, description).single()
        before(id)
        logIn(viewer)
        launch("type" to "NewComment", "post_id" to "$id")
        awaitText(description)
        return id
    }

    private fun comment(a: Account, id: Int, text: String) = post("post/addcomment", JsonObject().apply {
        addProperty("login", a.login); addProperty("auth_token", a.token); addProperty("post_id", id); addProperty("text", text)
    })

    /** Types [text] into the comment field and sends it; [shown] then appears in the list, the field empty. */
    private fun send(text: String, shown: String = text) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        clickCd(R.string.cd_send_comment)
        await("'$shown' added") { count(str(R.string.post_add_comment_hint)) > 0 && count(shown) > 0 }
    }

    /** Clicks the one node showing [text] once any closing menu has gone. */
    private fun click(text: Int) {
        await(str(text)) { compose.onAllNodesWithText(str(text)).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText(str(text)).performClick()
    }

    private fun clickCd(cd: Int) {
        await(str(cd)) { compose.onAllNodesWithContentDescription(str(cd)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(str(cd)).performClick()
    }

    private fun menu(item: Int) { clickCd(R.string.cd_post_menu); click(item) }
    private fun <T> onServer(f: com.galvetor.stubserver.Store.() -> T) = server.store.locked(f)

    @Test
    fun showsPostAndAddsCommentAndReply() {
        openPost(me) { comment(owner, it, "thanks for looking") }
        awaitText(owner.login)
        awaitText("thanks for looking")
        click(R.string.post_reply)
        awaitText("@${owner.login} ")
        send("you're welcome", "@${owner.login} you're welcome")
        send("nice light")
    }

    @Test
    fun emptyCommentIsRefused() {
        openPost(me)
        clickCd(R.string.cd_send_comment)
        await("toast") { lastToast() == str(R.string.post_comment_empty) }
    }

    @Test
    fun deletesComment() {
        val id = openPost(me, "with a comment") { comment(me, it, "remove me") }
        awaitText("remove me")
        settle()
        println("DIAG before " + compose.onNodeWithText("remove me").fetchSemanticsNode().boundsInRoot)
        compose.onNodeWithText("remove me").performTouchInput { longClick() }
        settle()
        println("DIAG after\n" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(maxDepth = 60))
        click(R.string.common_delete)
        awaitText(str(R.string.post_delete_comment_title))
        click(R.string.common_delete)
        await("comment gone") { count("remove me") == 0 && onServer { comments.none { it.post.id == id } } }
    }

    @Test
    fun reactsAndWithdraws() {
        val id = openPost(me)
        fun reaction() = onServer { post(id)!!.reactions.entries.firstOrNull { it.key.login == me.login }?.value }
        compose.onNodeWithContentDescription(str(R.string.cd_post_image)).performTouchInput { doubleClick() }
        await("heart") { reaction() == "u2764" }
        clickCd(R.string.cd_more_reactions)
        val picker = hasClickAction() and hasAnyAncestor(isPopup())
        await("picker") { compose.onAllNodes(picker).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(picker)[ALL_REACTIONS.indexOf("u2764")].performClick()
        await("withdrawn") { reaction() == null }
    }

    @Test
    fun savesAndUnsaves() {
        val id = openPost(me)
        fun saved() = onServer { saved.any { it.post.id == id && it.by.login == me.login } }
        menu(R.string.post_menu_save)
        await("saved") { saved() }
        menu(R.string.post_menu_unsave)
        await("unsaved") { !saved() }
    }

    @Test
    fun ownerEditsArchivesUnarchivesDeletes() {
        val id = openPost(owner, "old words")
        menu(R.string.post_menu_edit)
        await("editor") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        compose.onNode(hasSetTextAction() and hasText("old words")).performTextReplacement("new words")
        click(R.string.common_save)
        await("edited") { onServer { post(id)!!.description } == "new words" }

        menu(R.string.post_menu_archive)
        await("archived") { onServer { post(id)!!.archived } }
        awaitText(str(R.string.edit_profile_button_text))
        scenario.close()
        launch("type" to "NewComment", "post_id" to "$id")
        awaitText("new words")
        menu(R.string.post_menu_unarchive)
        await("unarchived") { onServer { !post(id)!!.archived } }

        menu(R.string.common_delete)
        awaitText(str(R.string.post_delete_title))
        click(R.string.common_delete)
        await("deleted") { onServer { post(id) == null } }
    }
}
