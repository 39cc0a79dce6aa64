/*
 * Covers the screens reached from the own profile menu: saved and archived posts, the blacklist,
 * account settings with login change, toggles and sessions, account switching, app settings with
 * cache and language, about, and log out. Each test seeds state through the server API with body()
 * or straight in the store, then enters with openFromMenu. Results are checked in the UI, in
 * toasts, in the session object and with further API calls.
 */
package com.galvetor.android.menu

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.LocaleList
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.LocaleListCompat
import coil.Coil
import coil.annotation.ExperimentalCoilApi
import com.galvetor.android.AppTest
import com.galvetor.android.R
import com.galvetor.android.core.common.LocaleManager
import com.galvetor.android.feature.auth.appVersionName
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MenuTest : AppTest() {

    // A photo tile of the post grid: clickable, with neither text nor description.
    private val tile = SemanticsMatcher("photo tile") {
        // Uses the same predicate as PostUploads.tile.
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config
    }

    // An activity left open (e.g. one the locale change recreates) keeps the next test's compose from idling.
    @After
    fun closeApp() {
        // runCatching keeps a failing close from turning a passed test into a failure.
        runCatching { scenario.close() }
    }

    /**
     * Counts the tile nodes shown right now.
     */
    private fun tiles() = compose.onAllNodes(tile).fetchSemanticsNodes().size

    private fun body(a: Account, vararg extra: Pair<String, Any>) = JsonObject().apply {
        addProperty("login", a.login); addProperty("auth_token", a.token)
        // Int values stay numeric and all others become strings. "post_id" to 5 is sent as the
        // number 5, and a login as a string.
        extra.forEach { (k, v) -> if (v is Int) addProperty(k, v) else addProperty(k, v.toString()) }
    }

    private fun storePost(owner: Account, text: String) =
        server.store.createPost(server.store.account(owner.login)!!, text, null, 100, 100).id

    /**
     * onNodeWithText needs exactly one match.
     */
    private fun click(id: Int) = compose.onNodeWithText(str(id)).performClick()

    /**
     * Scrolling first brings rows below the fold into view so they can be clicked.
     */
    private fun scrollClick(id: Int) = compose.onNodeWithText(str(id)).performScrollTo().performClick()

    /** Logs [a] in, opens the menu from the own profile and taps the [row]. */
    private fun openFromMenu(a: Account, row: Int) {
        logIn(a)
        launch()
        waitForText(str(R.string.edit_profile_button_text))
        compose.onNodeWithContentDescription(str(R.string.profile_menu)).performClick()
        // The menu has loaded once its switch-account row shows.
        waitForText(str(R.string.menu_switch_account))
        click(row)
        // The row's screen has replaced the menu.
        waitUntil("menu left") { count(str(R.string.menu_switch_account)) == 0 }
    }

    @Test
    fun savedPostIsListedAndOpens() {
        val me = newAccount()
        // Someone else's post, which me saves through the API.
        val id = storePost(newAccount(), "saved sunset")
        post("saved/add", body(me, "post_id" to id))
        openFromMenu(me, R.string.menu_saved_posts)
        waitUntil("saved tile") { tiles() == 1 }
        compose.onAllNodes(tile)[0].performClick()
        waitForText("saved sunset")
    }

    @Test
    fun archivedPostIsListed() {
        val me = newAccount()
        val id = storePost(me, "old")
        storePost(me, "current")
        // Only one of the two posts is archived, so the archived list shows exactly one tile.
        post("ownerpost/archivepost", body(me, "post_id" to id))
        openFromMenu(me, R.string.menu_archived_posts)
        waitUntil("archived tile") { tiles() == 1 }
    }

    @Test
    fun blacklistListsAndUnblocks() {
        val me = newAccount()
        val other = newAccount()
        post("blocks/blockuser", body(me, "blocked_user_login" to other.login))
        openFromMenu(me, R.string.menu_blacklist)
        waitForText("@${other.login}")
        click(R.string.blacklist_unblock)
        // The unblock label disappears once the tap takes effect.
        waitUntil("label flipped") { count(str(R.string.blacklist_unblock)) == 0 }
        assertEquals(str(R.string.user_unblocked), lastToast())
        // The server's block list is empty afterwards.
        assertEquals(0, post("blocks/getlist", body(me, "start_block_id" to 0)).getAsJsonArray("data").size())
    }

    @Test
    fun changeLoginChecksAvailabilityThenChanges() {
        val me = newAccount()
        val taken = newAccount().login
        val free = uniqueLogin("renamed")
        openFromMenu(me, R.string.menu_account_settings)
        val field = compose.onNodeWithText(str(R.string.acc_login))
        // A login already in use brings up the taken message.
        field.performTextReplacement(taken)
        waitForText(str(R.string.acc_login_taken))
        // A two-letter login brings up the minimum-length message.
        field.performTextReplacement("ab")
        waitForText(str(R.string.acc_login_min))
        field.performTextReplacement(free)
        waitForText(str(R.string.acc_login_available))
        compose.onNodeWithContentDescription(str(R.string.cd_confirm)).performClick()
        // The local session takes on the new login.
        waitUntil("login changed") { session.login == free }
        // The app goes on with the new login: a save is accepted for it.
        scrollClick(R.string.acc_save_settings)
        waitUntil("saved") { lastToast() == str(R.string.acc_settings_saved) }
        // The new login with the old token is accepted by the server.
        assertEquals("success", post("account/status", body(me.copy(login = free)))["status"].asString)
    }

    @Test
    fun togglesAreSavedAndReadBack() {
        val me = newAccount()
        openFromMenu(me, R.string.menu_account_settings)
        waitForText(str(R.string.acc_session_current))
        // Reads show_online_status from the server.
        fun showOnline() = post("accountsettings/getsettings", body(me))["data"].asJsonObject["show_online_status"].asBoolean
        val before = showOnline()
        // The test relies on the fifth toggle, index 4, being the show_online_status switch.
        compose.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        scrollClick(R.string.acc_save_settings)
        waitUntil("saved") { lastToast() == str(R.string.acc_settings_saved) }
        assertEquals(!before, showOnline())
        // A new screen (and view model) reads them from the server.
        compose.onNodeWithContentDescription(str(R.string.cd_back)).performClick()
        waitForText(str(R.string.menu_switch_account))
        click(R.string.menu_account_settings)
        waitForText(str(R.string.acc_session_current))
        // A fresh screen shows the flipped value, so the switch is on if it started off.
        compose.onAllNodes(isToggleable())[4].run { if (before) assertIsOff() else assertIsOn() }
    }

    @Test
    fun otherSessionIsListedAndRevoked() {
        val me = newAccount()
        // A second login from another platform, whose token is kept for the check at the end.
        val second = post("account/login", JsonObject().apply {
            addProperty("login_or_email", me.login); addProperty("password", me.password); addProperty("platform", "ios")
            addProperty("device_vendor", "Acme"); addProperty("device_model", "Phone 2"); addProperty("app_version", "9.9")
        })["data"].asJsonObject["auth_token"].asString
        openFromMenu(me, R.string.menu_account_settings)
        waitForText("Acme Phone 2")
        // The session card shows platform and version. An ios login with 9.9 reads "iOS • v9.9".
        waitForText("iOS • v9.9")
        // Newest first: the card of the second login.
        compose.onAllNodesWithText(str(R.string.acc_session_revoke))[0].performScrollTo().performClick()
        waitUntil("session gone") { count("Acme Phone 2") == 0 }
        assertEquals(str(R.string.acc_session_revoked), lastToast())
        // The revoked token is now unauthorized.
        assertEquals("unauthorized", post("account/status", body(me.copy(token = second)))["status"].asString)
    }

    @Test
    fun addSwitchAndLogOutAccounts() {
        val a = newAccount()
        val b = newAccount()
        openFromMenu(a, R.string.menu_switch_account)
        waitForText("@${a.login}")
        click(R.string.accounts_add)
        waitForText(str(R.string.add_account_subtitle))
        compose.onNodeWithText(str(R.string.auth_login_or_email)).performTextInput(b.login)
        compose.onNodeWithText(str(R.string.auth_password)).performTextInput(b.password)
        compose.onNodeWithText(str(R.string.auth_login_btn)).performClick()
        waitForText("@${b.login}")
        // Adding an account does not switch to it, so a stays active.
        assertEquals(a.login, session.login)

        // The switch button sits on b's card.
        click(R.string.accounts_switch)
        waitForText(str(R.string.edit_profile_button_text))
        assertEquals(b.login, session.login)

        compose.onNodeWithContentDescription(str(R.string.profile_menu)).performClick()
        waitForText(str(R.string.menu_switch_account))
        click(R.string.menu_switch_account)
        waitForText("@${a.login}")
        // Active account first: the second card is a's.
        compose.onAllNodesWithText(str(R.string.accounts_logout))[1].performClick()
        waitUntil("dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("a removed") { session.allAccounts.size == 1 }
        assertEquals(b.login, session.login)
        // a's token has been revoked on the server.
        assertEquals("unauthorized", post("account/status", body(a))["status"].asString)
    }

    @OptIn(ExperimentalCoilApi::class)
    @Test
    fun cacheSizeIsShownAndCleared() {
        // After the reset, imageLoader(app) builds the loader for this test's app.
        Coil.reset() // the loader of this test's app, with its disk cache
        val disk = Coil.imageLoader(app).diskCache!!
        // One entry of 1 byte of metadata plus 2047 bytes of data, 2048 bytes in all, is shown as
        // 1 file and 2 KB.
        disk.openEditor("photo")!!.apply {
            disk.fileSystem.write(metadata) { writeUtf8("m") }
            disk.fileSystem.write(data) { writeUtf8("x".repeat(2047)) }
            commit()
        }
        openFromMenu(newAccount(), R.string.menu_app_settings)
        waitForText(app.resources.getQuantityString(R.plurals.appsettings_files, 1, 1) + ", " + str(R.string.size_kb_fmt, 2L))
        click(R.string.appsettings_clear_cache)
        waitUntil("cleared") { lastToast() == str(R.string.appsettings_cache_cleared) }
        // The disk cache is empty after clearing.
        assertEquals(0L, disk.size)
        waitForText(app.resources.getQuantityString(R.plurals.appsettings_files, 0, 0))
    }

    @Test
    fun choosingALanguageStoresAndAppliesIt() {
        openFromMenu(newAccount(), R.string.menu_app_settings)
        // The language row is found by its own name.
        compose.onNodeWithText("Русский").performScrollTo().performClick()
        assertEquals("ru", LocaleManager.getStoredLanguage(app))
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // A configuration built from the application locales resolves resources as the app now
        // would.
        val ru = Configuration().apply { setLocales(AppCompatDelegate.getApplicationLocales().unwrap() as LocaleList) }
        assertEquals("Меню", app.createConfigurationContext(ru).getString(R.string.menu_title))
        // Clearing the application locales keeps later tests from running in Russian.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    @Test
    fun aboutShowsTheVersion() {
        openFromMenu(newAccount(), R.string.menu_about)
        waitForText(str(R.string.about_version_fmt, appVersionName(app)))
    }

    @Test
    fun logoutReturnsToLoginAndForgetsAccounts() {
        val me = newAccount()
        // Another account is logged in first, so logout must forget two accounts.
        logIn(newAccount())
        openFromMenu(me, R.string.menu_logout)
        waitForText(str(R.string.login_forgot))
        assertTrue(session.allAccounts.isEmpty())
        // me's token has been revoked on the server.
        assertEquals("unauthorized", post("account/status", body(me))["status"].asString)
    }
}
