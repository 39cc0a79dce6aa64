/*
 * Hosts the app's Compose navigation and routes launch and notification intents into it. onCreate
 * picks a start route from the launch extras and builds an AppActions set whose closures navigate
 * with one NavHostController. It stores that controller in a field so that onNewIntent can reuse
 * it. handleIntent checks extras in a fixed priority: notification "type", then user login, then
 * start tab. Notification checks start only while the session manager reports an active session.
 */
package com.galvetor.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.core.messaging.push.NotificationWorkerManager
import com.galvetor.android.navigation.AppActions
import com.galvetor.android.navigation.AppScaffold
import com.galvetor.android.navigation.BottomTab
import com.galvetor.android.navigation.Routes
import com.galvetor.android.navigation.clearTabSavedStates
import com.galvetor.android.navigation.navigateToTab
import kotlinx.coroutines.flow.first

class MainActivity : AppCompatActivity() {

    /**
     * Resolved lazily from the application's container, so the application must be a
     * GalveTorApplication or the cast throws on first use.
     */
    private val sessionManager by lazy {
        (application as GalveTorApplication).container.sessionManager
    }

    private val notificationManager by lazy {
        NotificationWorkerManager.getInstance(this)
    }

    /** Reference to the NavController, set inside setContent for use in onNewIntent. */
    private var navController: NavHostController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so edge-to-edge drawing is in place before any content is
        // set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val forceLogin = intent.getBooleanExtra(EXTRA_FORCE_LOGIN, false)
        // Either extra makes the activity start on GlobalWall; handleIntent then moves on to the
        // requested tab or profile once the graph exists.
        val hasTabExtra = intent.hasExtra(EXTRA_START_TAB_ROUTE) || !intent.getStringExtra(ARG_USER_LOGIN).isNullOrEmpty()

        // Pick the start destination from the launch extras
        val initialRoute = when {
            // forceLogin wins over tab extras: force_login true with user_login "bob" starts at
            // "login", and the LaunchedEffect below skips handleIntent.
            forceLogin -> "login"
            hasTabExtra -> BottomTab.GlobalWall.route
            else -> "splash"
        }

        setContent {
            GalveTorTheme {
                val navController = rememberNavController()

                // Keyed on navController, so the action closures are rebuilt only if a different
                // controller is remembered.
                val appActions = remember(navController) { buildActions(navController) }

                // Register NavController for onNewIntent
                LaunchedEffect(navController) {
                    // Until this effect runs the field is null, and onNewIntent only records the
                    // intent without navigating.
                    this@MainActivity.navController = navController
                    if (hasTabExtra && !forceLogin) {
                        // The NavHost is composed during layout; wait until it has set its graph.
                        navController.currentBackStackEntryFlow.first()
                        handleIntent(navController, intent)
                    }
                }

                AppScaffold(
                    navController = navController,
                    actions = appActions,
                    startDestination = initialRoute,
                    onEnterMain = {
                        enterMainApp(navController)
                    }
                )
            }
        }

        // Initialize notification worker manager
        notificationManager.initialize()

        // Starting on the global wall: flag the notification prompt as pending
        if (initialRoute == BottomTab.GlobalWall.route) {
            // The prompt flag is set whenever the start route is GlobalWall, which happens only
            // when hasTabExtra is true and forceLogin is false.
            sessionManager.pendingNotificationPrompt = true
        }
    }

    /**
     * Called when the user enters the main app.
     * Starts notification checks and navigates to profile.
     */
    private fun enterMainApp(nav: NavHostController) {
        // Flag the notification prompt as pending
        sessionManager.pendingNotificationPrompt = true

        // Has no effect unless a session is active; see startNotificationChecks.
        startNotificationChecks()
        nav.clearTabSavedStates()
        // popUpTo(0) inclusive clears the whole back stack, and clearTabSavedStates clears the
        // tabs' saved states, so profile becomes the only entry.
        nav.navigate(Routes.profile(null)) {
            popUpTo(0) { inclusive = true }
            launchSingleTop = true
        }

        // If notification deep link is pending, handle it after profile navigation
        handleNotificationDeepLink(nav, intent)
    }

    /**
     * Handles notification deep link extras from the intent.
     */
    private fun handleNotificationDeepLink(nav: NavHostController, intent: Intent) {
        // Without a "type" extra nothing happens; because the extra is removed after handling, a
        // later call on the same intent is a no-op.
        val type = intent.getStringExtra("type") ?: return
        val login = intent.getStringExtra("login") ?: ""
        // A non-numeric post_id becomes null: "42" opens post?postId=42, while "abc" falls back to
        // the Notifications tab.
        val postId = intent.getStringExtra("post_id")?.toIntOrNull()
        val senderLogin = intent.getStringExtra("sender_login") ?: ""

        when (type) {
            "NewComment", "NewCommentReply", "Reaction", "AdminAlert" -> {
                if (postId != null) {
                    nav.navigate("post?postId=$postId")
                } else {
                    navigateToTab(nav, BottomTab.Notifications)
                }
            }
            "NewSubscription" -> {
                // A missing login becomes "", which navigateToProfile treats as the user's own
                // profile tab.
                navigateToProfile(nav, login)
            }
            "PrivateMessage" -> {
                // An absent sender_login yields chatWith with an empty value.
                nav.navigate("messages?chatWith=${Uri.encode(senderLogin)}")
            }
            else -> {
                navigateToTab(nav, BottomTab.Notifications)
            }
        }

        // Clear the type so the extras aren't handled again
        intent.removeExtra("type")
    }

    private fun navigateToTab(nav: NavHostController, tab: BottomTab) {
        nav.navigateToTab(tab.route)
    }

    override fun onStart() {
        super.onStart()
        // If a session is active, start notification checks
        if (sessionManager.isSessionActive) {
            // Runs on every onStart, so onUserLoggedIn is called each time the activity becomes
            // visible with an active session.
            startNotificationChecks()
        }
    }

    /**
     * Handles a new intent while the activity is already running.
     * Also handles user profile navigation.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets later reads of intent, such as in enterMainApp, see the
        // new extras.
        setIntent(intent)
        navController?.let { nav ->
            handleIntent(nav, intent)
        }
    }

    /**
     * Unified intent handler for both on-create and onNewIntent paths.
     */
    private fun handleIntent(nav: NavHostController, intent: Intent) {
        // Check for notification deep link
        if (intent.hasExtra("type")) {
            // Notification extras take priority: when "type" is present, user_login and the
            // start-tab extra are ignored.
            handleNotificationDeepLink(nav, intent)
            return
        }

        // Check for user profile navigation
        val userLogin = intent.getStringExtra(ARG_USER_LOGIN)
        if (!userLogin.isNullOrEmpty()) {
            navigateToProfile(nav, userLogin)
            return
        }

        // Handle start tab navigation
        if (intent.hasExtra(EXTRA_START_TAB_ROUTE)) {
            // A present but null string extra falls back to the GlobalWall route.
            val route = intent.getStringExtra(EXTRA_START_TAB_ROUTE) ?: BottomTab.GlobalWall.route
            val tab = BottomTab.fromRoute(route)
            // Navigates unless that tab is already shown, as after a tab-extra launch, which
            // starts on GlobalWall.
            if (nav.currentDestination?.route?.substringBefore("?") != tab.route) {
                // The current route is compared only up to its first "?", so a destination with
                // query arguments still matches its bare tab route.
                navigateToTab(nav, tab)
            }
        }
    }

    private fun navigateToProfile(nav: NavHostController, login: String?) {
        val currentLogin = sessionManager.login
        // A null or empty login, or the signed-in user's own login, opens the profile tab; any
        // other login pushes the user route as single top.
        if (!login.isNullOrEmpty() && login != currentLogin) {
            nav.navigate(Routes.user(login)) {
                launchSingleTop = true
            }
        } else {
            nav.navigateToTab("profile")
        }
    }

    /**
     * Each closure captures nav and builds a string route, with Uri.encode applied to query
     * values; a null image URL or description is encoded as an empty string.
     */
    private fun buildActions(nav: NavHostController) = AppActions(
        openPost = { postId, imageUrl, description, width, height ->
            val encodedUrl = Uri.encode(imageUrl ?: "")
            val encodedDesc = Uri.encode(description ?: "")
            nav.navigate("post?postId=$postId&imageUrl=$encodedUrl&description=$encodedDesc&w=$width&h=$height")
        },
        openProfile = { login -> navigateToProfile(nav, login) },
        openProfileSettings = { nav.navigate("profile_settings") },
        createPost = { nav.navigate("create_post") },
        openPublishSettings = { photoUri ->
            nav.navigate("publish_settings?photoUri=${Uri.encode(photoUri)}")
        },
        openMessaging = { otherUser ->
            nav.navigate("messages?chatWith=${Uri.encode(otherUser ?: "")}")
        },
        openMenu = { nav.navigate("menu") },
        openFollowers = { login -> nav.navigate("followers?login=${Uri.encode(login)}") },
        openFollowing = { login -> nav.navigate("following?login=${Uri.encode(login)}") },
        openSearchResults = { query -> nav.navigate("search_results?query=${Uri.encode(query)}") },
        openSearchUsers = { query -> nav.navigate("search_users?query=${Uri.encode(query)}") },
        openSaved = { nav.navigate("saved") },
        openArchived = { nav.navigate("archived") },
        openBlacklist = { nav.navigate("blacklist") },
        openAccountSettings = { nav.navigate("account_settings") },
        openAppSettings = { nav.navigate("app_settings") },
        openAbout = { nav.navigate("about") },
        openAccounts = { nav.navigate("accounts") },
        back = { nav.popBackStack() },
        goToLogin = {
            nav.clearTabSavedStates()
            nav.navigate("login") {
                // Clearing the stack inclusively leaves login as the only destination.
                popUpTo(0) { inclusive = true }
            }
        },
        goToProfileReset = {
            nav.navigate(Routes.profile(null)) {
                // Like switchAccount, except the tabs' saved states are kept.
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        },
        switchAccount = {
            nav.clearTabSavedStates()
            nav.navigate(Routes.profile(null)) {
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
    )

    private fun startNotificationChecks() {
        // This guard repeats the onStart check, so enterMainApp cannot start checks without a
        // session.
        if (!sessionManager.isSessionActive) return
        notificationManager.onUserLoggedIn()
    }

    companion object {
        /**
         * These extra keys are read in onCreate to choose the start route and in handleIntent to
         * route later intents.
         */
        const val ARG_USER_LOGIN = "user_login"
        const val EXTRA_FORCE_LOGIN = "force_login"
        const val EXTRA_START_TAB_ROUTE = "extra_start_tab_route"
    }
}
