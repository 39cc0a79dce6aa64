/*
 * Exercises Discover search for a free word, a hashtag and users, including show all. uniqueLogin
 * gives unique words, so matches come only from data this test created. openDiscover logs in a
 * fresh account and switches to the Discover tab. search replaces the query, submits it with the
 * IME action and waits for the results title formatted with the query.
 */
package com.galvetor.android.content

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.galvetor.android.AppTest
import com.galvetor.android.R
import org.junit.Test

class SearchTest : AppTest() {

    /** Logged in, on the Discover tab. */
    private fun openDiscover() {
        logIn(newAccount())
        launch()
        waitForText(str(R.string.edit_profile_button_text))
        compose.onNodeWithText(str(R.string.title_recommendations)).performClick()
        waitForText(str(R.string.search_hint))
    }

    private fun search(query: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        compose.onNode(hasSetTextAction()).performImeAction()
        waitForText(str(R.string.search_results_fmt, query))
    }

    @Test
    fun discoverSearchOpensResultsForAQueryAndATag() {
        val author = server.store.account(newAccount().login)!!
        val word = uniqueLogin("sunset")
        val tag = uniqueLogin("beach")
        // Posts are made straight in the store, with no upload.
        server.store.createPost(author, "evening $word at sea", null, 0, 0)
        server.store.createPost(author, "walk #$tag", null, 0, 0)
        openDiscover()
        search(word)
        waitUntil("posts for the word") { count(str(R.string.search_posts), substring = false) > 0 }
        // Back leaves the results screen, and the wait confirms that its title is gone.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitUntil("back on Discover") { count(str(R.string.search_results_fmt, word)) == 0 }
        // The # prefix searches the tag written as "#tag" in the second post.
        search("#$tag")
        waitUntil("posts for the tag") { count(str(R.string.search_posts), substring = false) > 0 }
    }

    @Test
    fun searchUsersShowAll() {
        val prefix = uniqueLogin("finder")
        // Four logins share the prefix and end in a, b, c and d.
        val logins = ('a'..'d').map { newAccount(login = "$prefix$it").login }
        openDiscover()
        search(prefix)
        waitForText(str(R.string.search_show_all))
        compose.onNodeWithText(str(R.string.search_show_all)).performClick()
        waitForText(str(R.string.search_query_fmt, prefix))
        // All four logins must be visible on the full list.
        waitUntil("all four users") { logins.all { count(it) > 0 } }
    }
}
