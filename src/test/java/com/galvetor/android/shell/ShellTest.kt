/*
 * Launches MainActivity with different extras and checks which screen comes first: another user's
 * profile, a given tab, or the login form when login is forced. The last test checks how Back
 * behaves after switching tabs, and each test starts from a freshly logged-in account.
 */
package com.galvetor.android.shell

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import com.galvetor.android.AppTest
import com.galvetor.android.MainActivity
import com.galvetor.android.R
import org.junit.Assert.assertEquals
import org.junit.Test

class ShellTest : AppTest() {

    @Test
    fun userLoginExtraOpensThatUsersProfile() {
        val me = newAccount()
        val other = newAccount()
        logIn(me)
        launch(MainActivity.ARG_USER_LOGIN to other.login)
        waitForText(other.login)
        // Exact match, so only a label that is exactly the follow text counts, not one that merely
        // contains it.
        waitForText(str(R.string.follow), substring = false)
    }

    @Test
    fun startTabExtraOpensThatTab() {
        logIn(newAccount())
        launch(MainActivity.EXTRA_START_TAB_ROUTE to "notifications")
        // The tab label plus the screen's own title.
        waitUntil("notifications screen") { count(str(R.string.title_notifications), false) == 2 }
    }

    @Test
    fun forcedLoginIgnoresTheStartTab() {
        logIn(newAccount())
        // Built by hand because the force-login extra has to go in alongside the start-tab extra.
        scenario = ActivityScenario.launch(
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_FORCE_LOGIN, true)
                .putExtra(MainActivity.EXTRA_START_TAB_ROUTE, "notifications"),
        )
        waitForText(str(R.string.login_forgot))
        compose.waitForIdle()
        // waitForIdle first, so a late switch to the notifications tab would still be caught; zero
        // means not even the tab label shows.
        assertEquals(0, count(str(R.string.title_notifications), false))
    }

    @Test
    fun tabsSwitchAndKeepTheProfileStackBelow() {
        logIn(newAccount())
        launch()
        waitForText(str(R.string.edit_profile_button_text))
        tap(str(R.string.title_global_wall))
        waitForText(str(R.string.app_name))
        tap(str(R.string.title_notifications))
        waitUntil("notifications screen") { count(str(R.string.title_notifications), false) == 2 }
        tap(str(R.string.title_global_wall))
        waitForText(str(R.string.app_name))
        // Going back to the feed dropped the notifications tab; Back now returns to the profile root.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText(str(R.string.edit_profile_button_text))
        // Only the tab label is left, against two while the notifications screen was open.
        assertEquals(1, count(str(R.string.title_notifications), false))
    }
}
