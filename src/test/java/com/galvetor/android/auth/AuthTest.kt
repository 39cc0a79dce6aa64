/*
 * Exercises login, registration with e-mail verification, password recovery and start-up account
 * checks against the shared server. Accounts come from the REST helpers, and each test drives the
 * real screens through labels taken from string resources.
 */
package com.galvetor.android.auth

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.galvetor.android.AppTest
import com.galvetor.android.R
import com.galvetor.android.core.network.ApiNodeManager
import com.galvetor.android.feature.auth.data.AvailabilityResult
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {

    /**
     * Finds the field by its label text and types into it.
     */
    private fun type(label: Int, text: String) = compose.onNodeWithText(str(label)).performTextInput(text)

    /**
     * The forgot link shows that the login screen is up before any typing.
     */
    private fun logInThroughScreen(id: String, password: String) {
        launch()
        waitForText(str(R.string.login_forgot))
        type(R.string.auth_login_or_email, id)
        type(R.string.auth_password, password)
        tap(str(R.string.auth_login_btn))
    }

    @Test
    fun noStoredAccountShowsLoginAgainstTheLocalServer() {
        launch()
        waitForText(str(R.string.login_forgot))
        // Shows that the app picked the shared server's URL at start.
        assertEquals(server.baseUrl, ApiNodeManager.currentBaseUrl())
    }

    @Test
    fun registerShowsAvailabilityThenStatusUntilVerified() {
        val login = uniqueLogin("newbie")
        val email = "$login@mail.test"
        launch()
        waitForText(str(R.string.login_create))
        tap(str(R.string.login_create))
        waitForText(str(R.string.reg_title))
        type(R.string.reg_login_label, login)
        // The email field is found by the literal text "Email", not by a resource.
        compose.onNodeWithText("Email").performTextInput(email)
        // The availability checks run as the fields are filled, and both must report available
        // before registering.
        waitForText(str(R.string.reg_login_available))
        waitForText(str(R.string.reg_email_available))
        type(R.string.reg_password_label, "password1")
        type(R.string.reg_confirm_label, "password1")
        tap(str(R.string.reg_register_btn))
        waitForText(str(R.string.status_email_title))
        // A new account stays unverified until the mailed link is opened.
        assertEquals("UnverifiedUser", session.accountStatus)

        // 200 means the server accepted the verification link.
        assertEquals(200, get(mailedLink(email)))
        // The status screen checks again when it is shown anew and then opens the app.
        scenario.recreate()
        waitForText(str(R.string.edit_profile_button_text))
        assertEquals("ActiveUser", session.accountStatus)
    }

    @Test
    fun availabilityChecksEndWhenTheServerSendsNoStatus() {
        val auth = app.container.authRepository
        // Every reply has a null status; both checks must end as AvailabilityResult(false, null)
        // within 10 s instead of hanging.
        withServerAnswering("""{"status":null,"message":null}""") {
            runBlocking {
                withTimeout(10_000) {
                    assertEquals(AvailabilityResult(false, null), auth.checkLoginAvailability("newbie1"))
                    assertEquals(AvailabilityResult(false, null), auth.checkEmailAvailability("newbie1@mail.test"))
                }
            }
        }
    }

    @Test
    fun logInWithLogin() {
        val a = newAccount()
        logInThroughScreen(a.login, a.password)
        waitForText(str(R.string.edit_profile_button_text))
        assertEquals(a.login, session.login)
    }

    @Test
    fun logInWithEmailStoresTheLogin() {
        val a = newAccount()
        logInThroughScreen(a.email, a.password)
        waitForText(str(R.string.edit_profile_button_text))
        assertEquals(a.login, session.login)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val a = newAccount()
        logInThroughScreen(a.login, "wrong-password")
        // Waits for any toast, then expects the server's own text, with no account stored.
        waitUntil { lastToast() != null }
        assertEquals("Wrong login or password.", lastToast())
        assertTrue(session.allAccounts.isEmpty())
    }

    @Test
    fun emptyLoginIsRefusedWithoutACall() {
        launch()
        waitForText(str(R.string.auth_login_btn))
        // With both fields empty, the prompt asking for a login must appear.
        tap(str(R.string.auth_login_btn))
        waitForText(str(R.string.auth_enter_login))
    }

    @Test
    fun passwordRecoveryShowsTheSentScreen() {
        val a = newAccount()
        launch()
        waitForText(str(R.string.login_forgot))
        tap(str(R.string.login_forgot))
        type(R.string.recovery_login_email_label, a.email)
        tap(str(R.string.recovery_send_btn))
        waitForText(str(R.string.recovery_sent_title))
        // The last mail sent must be the reset link.
        assertTrue(server.mails.last().contains("resetpassword"))
        tap(str(R.string.recovery_back_to_login))
        waitForText(str(R.string.login_forgot))
    }

    @Test
    fun storedValidAccountOpensOwnProfile() {
        val a = newAccount()
        // The session is stored before launch, so start-up sees it.
        logIn(a)
        launch()
        waitForText(str(R.string.edit_profile_button_text))
        waitForText(a.login)
    }

    @Test
    fun revokedAccountIsDroppedAtStartAndTheNextOneIsUsed() {
        val valid = newAccount()
        val revoked = newAccount()
        logIn(valid)
        logIn(revoked)
        // The token is revoked on the server after both accounts are stored, so the revoked one is
        // the active account at launch.
        post("account/logout", com.google.gson.JsonObject().apply {
            addProperty("login", revoked.login); addProperty("auth_token", revoked.token)
        })
        launch()
        waitForText(str(R.string.edit_profile_button_text))
        // Only the valid account remains, and it becomes active.
        assertEquals(listOf(valid.login), session.allAccounts.map { it.login })
        assertEquals(valid.login, session.login)
    }
}
