/*
 * Base for the app's Robolectric UI tests. One StubServer per JVM sits in SharedServer, which
 * Runner loads outside the per-test sandboxes; @BeforeClass starts it so galvetor.server is set
 * before the Application exists. The companion builds accounts over the server's REST API, and
 * instance helpers store sessions, launch MainActivity and drive the main looper and compose clock
 * by hand until a condition holds. pointAt and withServerAnswering move ApiNodeManager to another
 * URL and back. @Before clears AndroidViewModelFactory's static instance, and @After closes any
 * launched activity.
 */
package com.galvetor.android

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiNodeManager
import com.galvetor.stubserver.StubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base of the app's UI tests: the replacement server runs in this JVM and `galvetor.server`
 * points at it before the Application starts; accounts are made through its REST API.
 */
@RunWith(AppTest.Runner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    /**
     * The rule starts no activity; launch() does that with its own intent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * These are getters, so every access reads the current test's Application and its session.
     */
    val app: GalveTorApplication get() = ApplicationProvider.getApplicationContext()
    val session: SessionManager get() = app.container.sessionManager

    /**
     * Left unset by tests that never call launch, which is why closeActivity checks isInitialized.
     */
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts MainActivity with optional string extras; prepare the session before calling it. */
    fun launch(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } })
            .also { scenario = it }

    // Lifecycle keeps the first test's Application in a static factory: AndroidViewModels would read its session.
    @Before
    fun freshViewModelFactory() =
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

    // An activity left open can keep the next test's compose from getting idle.
    @After
    fun closeActivity() {
        // Errors while closing are swallowed so teardown goes on.
        if (::scenario.isInitialized) runCatching { scenario.close() }
    }

    /** Stores [account] as the active logged-in account, as a login would. */
    fun logIn(account: Account) = session.addOrUpdateAccount(
        SessionManager.AccountSession(account.login, account.token, account.status, account.role), makeActive = true,
    )

    /** Clicks the clickable node that shows [text]. */
    fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * Formats the resource with args, as the app would.
     */
    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /**
     * Runs the main looper and the compose clock (both for delays) until [done] or the timeout.
     * The compose clock moves only here, so a spinning indicator can't keep the check waiting.
     */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
        // The deadline is wall-clock time, not compose time.
        val end = System.currentTimeMillis() + timeoutMs
        // With autoAdvance off, the compose clock moves only by the advanceTimeBy below; finally
        // turns it back on even after a timeout.
        compose.mainClock.autoAdvance = false
        try {
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                // Each round advances 50 ms of looper time and 50 ms of compose time, then sleeps
                // 10 ms of real time so server and IO threads can progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(10)
            }
        } finally {
            compose.mainClock.autoAdvance = true
        }
    }

    /**
     * fetchSemanticsNodes(false) gives 0 instead of failing when no compose root exists yet.
     */
    fun count(text: String, substring: Boolean = true) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes(false).size

    /** Waits until some node shows [text] (by default as a substring). */
    fun waitForText(text: String, timeoutMs: Long = 15_000, substring: Boolean = true) =
        waitUntil("'$text'", timeoutMs) { count(text, substring) > 0 }

    /**
     * Null when no toast has been shown.
     */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Idles the main looper (no compose clock) until [cond] or 15 s. */
    fun waitFor(cond: () -> Boolean) {
        // Unlike waitUntil, idle() runs only tasks already due and moves neither looper time nor
        // the compose clock.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Sets galvetor.server and lets ApiNodeManager select it (a request made while a selection runs is dropped: ask again). */
    fun pointAt(url: String) {
        // The property is set first so that ApiNodeManager.init reads the new URL.
        System.setProperty("galvetor.server", url)
        // The run block calls init and yields false, so every round that still sees another URL
        // asks for a new selection.
        waitFor { ApiNodeManager.currentBaseUrl() == url || run { ApiNodeManager.init(); false } }
    }

    /** Runs [block] with the app pointed at a server that answers every request with [json]. */
    fun <T> withServerAnswering(json: String, block: () -> T): T = MockWebServer().use { mock ->
        mock.dispatcher = object : Dispatcher() {
            // Every request, whatever its path, gets json with the default 200 status.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(json)
        }
        // finally points the app back at the shared server even if block throws, so later tests
        // don't use the closed mock.
        try {
            pointAt(mock.url("/").toString())
            block()
        } finally {
            pointAt(server.baseUrl)
        }
    }

    /** Loads the server outside Robolectric's sandboxes, so tests in every sandbox share one. */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        /**
         * Classes in the stubserver package and SharedServer come from the parent loader, so the
         * lazy server exists once per JVM rather than once per sandbox.
         */
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.galvetor.stubserver.").doNotAcquireClass(SharedServer::class.java.name).build()
    }

    /**
     * token, status and role are taken from the account/login answer.
     */
    data class Account(val login: String, val email: String, val password: String, val token: String, val status: String, val role: String)

    companion object {
        /**
         * The first read starts the server.
         */
        val server: StubServer get() = SharedServer.server

        // Robolectric runs @BeforeClass before it creates the Application.
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Reading the property is enough: the lazy start also sets galvetor.server before
            // Robolectric creates the Application.
            server
        }

        /**
         * One shared client, plus a counter that varies the logins.
         */
        private val http = OkHttpClient()
        private val seq = AtomicInteger()

        /** POSTs [body] to the server's REST [endpoint] and returns the JSON answer. */
        fun post(endpoint: String, body: JsonObject): JsonObject = http.newCall(
            Request.Builder().url(server.baseUrl + endpoint)
                .post(body.toString().toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

        /**
         * Returns only the status code; the body is discarded.
         */
        fun get(url: String): Int = http.newCall(Request.Builder().url(url).build()).execute().use { it.code }

        /**
         * For prefix "user", with the nanoTime remainder 4321 and the counter at 7, this gives
         * "user43217".
         */
        fun uniqueLogin(prefix: String = "user"): String = "$prefix${System.nanoTime() % 100000}${seq.incrementAndGet()}"

        /** The link the server "mailed" to [email] last (verification or reset). */
        fun mailedLink(email: String): String =
            server.mails.last { email in it }.let { Regex("https?://\\S+").find(it)!!.value }

        /** A new account via account/new; verified (made active) unless [verify] is false. */
        fun newAccount(login: String = uniqueLogin(), password: String = "password1", verify: Boolean = true): Account {
            // The address contains the login, which lets mailedLink find this account's mail.
            val email = "$login@mail.test"
            post("account/new", JsonObject().apply {
                addProperty("login", login); addProperty("email", email); addProperty("password", password)
            })
            // Opening the mailed link verifies the account; without it the account stays
            // unverified.
            if (verify) get(mailedLink(email))
            val data = post("account/login", JsonObject().apply {
                addProperty("login_or_email", login); addProperty("password", password)
            }).getAsJsonObject("data")
            return Account(login, email, password, data["auth_token"].asString, data["account_status"].asString, data["role"].asString)
        }
    }
}

/** One replacement server for all tests of this JVM, on a free port. */
object SharedServer {
    /**
     * Port 0 lets the system pick a free port, and the property is set before any Application can
     * read it.
     */
    val server: StubServer by lazy {
        StubServer().start(0).also { System.setProperty("galvetor.server", it.baseUrl) }
    }
}
