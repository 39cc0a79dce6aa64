/*
 * Builds the app's root navigation: a Scaffold whose NavHost maps route strings to feature
 * screens, with a custom bottom bar shown only on tab and profile routes. A tab tap goes through
 * navigateToTab, which either navigates to a tab that is not on the back stack or pops everything
 * above that tab's topmost entry, saving state for the tab entries it pops. A quick second tap on
 * the active tab calls reloadCurrentTab instead, which swaps the current entry for a new one.
 * clearTabSavedStates drops the tab states saved this way. The current route is cut to its part
 * before "?" before it is matched against tabs, and a back handler on the root destination needs
 * two presses within DOUBLE_BACK_EXIT_MS to move the task to the background.
 */
package com.galvetor.android.navigation

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.auth.accountstatus.AccountStatusRoute
import com.galvetor.android.feature.auth.login.LoginRoute
import com.galvetor.android.feature.auth.passwordrecovery.PasswordRecoveryRoute
import com.galvetor.android.feature.auth.passwordrecovery.PasswordRecoverySentRoute
import com.galvetor.android.feature.auth.registration.RegistrationRoute
import com.galvetor.android.feature.auth.start.StartRoute
import com.galvetor.android.feature.feed.globalwall.GlobalWallRoute
import com.galvetor.android.feature.feed.subscriptionswall.SubscriptionsWallRoute
import com.galvetor.android.feature.menu.about.AboutRoute
import com.galvetor.android.feature.menu.accounts.AccountsRoute
import com.galvetor.android.feature.menu.accountsettings.AccountSettingsRoute
import com.galvetor.android.feature.menu.appsettings.AppSettingsRoute
import com.galvetor.android.feature.menu.archived.ArchivedPostsRoute
import com.galvetor.android.feature.menu.blacklist.BlacklistRoute
import com.galvetor.android.feature.menu.menu.MenuRoute
import com.galvetor.android.feature.menu.saved.SavedPostsRoute
import com.galvetor.android.feature.messages.MessagingRoute
import com.galvetor.android.feature.notifications.list.NotificationsRoute
import com.galvetor.android.feature.post.detail.PostDetailRoute
import com.galvetor.android.feature.profile.components.FollowersRoute
import com.galvetor.android.feature.profile.components.FollowingRoute
import com.galvetor.android.feature.profile.profile.ProfileRoute
import com.galvetor.android.feature.profile.settings.ProfileSettingsRoute
import com.galvetor.android.feature.publish.create.CreatePostRoute
import com.galvetor.android.feature.publish.settings.PublishSettingsRoute
import com.galvetor.android.feature.search.recommendations.RecommendationsRoute
import com.galvetor.android.feature.search.results.SearchResultsRoute
import com.galvetor.android.feature.search.results.SearchUsersRoute

/** Window for the second back press that leaves the app, in ms. */
private const val DOUBLE_BACK_EXIT_MS = 2000L

/** Longest gap between two taps on the same tab that reloads it, in ms. */
private const val DOUBLE_TAP_MS = 500L

/** Routes on which bottom navigation should be visible */
private val bottomBarRoutes: Set<String> = setOf(
    BottomTab.GlobalWall.route,
    BottomTab.Recommendations.route,
    BottomTab.Subscriptions.route,
    BottomTab.Notifications.route,
    "profile",
    "user",
)

/** Base routes of all tabs, without the query. */
private val tabBaseRoutes: Set<String> =
    BottomTab.entries.map { it.route.substringBefore("?") }.toSet()

/**
 * Switches tabs while keeping each tab's own stack.
 *
 * - The tab is not on the back stack: navigate to it with restoreState and launchSingleTop.
 * - The tab is on the back stack: pop every entry above its last entry; tab entries are popped
 *   inclusive with their state saved, other entries are popped plainly.
 */
fun NavHostController.navigateToTab(baseRoute: String) {
    // Entry ids are collected into snapshot before any pop, so the loop below does not walk the
    // list it is changing.
    val stack = currentBackStack.value
    // indexOfLast picks the topmost entry of the tab, so if the tab appears twice the pops stop at
    // the upper copy. Entries carry their full route pattern, such as "profile?login={login}", so
    // the query part is cut off before the compare.
    val matchIndex = stack.indexOfLast {
        it.destination.route?.substringBefore("?") == baseRoute
    }
    // The tab is not on the stack. restoreState lets navigate bring back a stack that the
    // saveState pops below saved earlier for this tab.
    if (matchIndex < 0) {
        navigate(baseRoute) {
            restoreState = true
            launchSingleTop = true
        }
        return
    }
    // Ids of the entries above the target, each with whether it is a tab entry.
    val snapshot = stack.subList(matchIndex + 1, stack.size)
        .map { it.destination.id to (it.destination.route?.substringBefore("?") in tabBaseRoutes) }
    // Pops run top first. Example: with the stack [GlobalWall, post, Recommendations,
    // search_results] and GlobalWall as the target, matchIndex is 0. search_results is popped
    // plainly, Recommendations is popped inclusive with its state saved, then post is popped,
    // which leaves GlobalWall on top. If the target is already on top, snapshot is empty and
    // nothing happens.
    snapshot
        .asReversed()
        .forEach { (id, isTab) ->
            if (isTab) popBackStack(id, inclusive = true, saveState = true)
            else popBackStack()
        }
}

/**
 * Clears the saved state of every tab.
 */
fun NavHostController.clearTabSavedStates() {
    // Each tab's base route is passed to clearBackStack, which drops the state saved under it, and
    // the returned Boolean is ignored. Once this runs, restoreState in navigateToTab has no saved
    // stack to bring back for these tabs.
    tabBaseRoutes.forEach { clearBackStack(it) }
}

/**
 * Reloads the current tab: navigates to [baseRoute], popping the current entry (popUpTo its
 * destination id, inclusive). Called on a double tap on a bottom bar tab.
 */
fun NavHostController.reloadCurrentTab(baseRoute: String) {
    // This is the id of the entry being replaced. Popping it inclusive makes navigate create a new
    // entry, so the screen starts over with a new back stack entry. With no current entry, the
    // navigation happens without any pop.
    val currentId = currentBackStackEntry?.destination?.id
    navigate(baseRoute) {
        if (currentId != null) {
            popUpTo(currentId) { inclusive = true }
        }
        launchSingleTop = true
    }
}

/** The app's root graph: splash and auth, then the main tabs with detail and creation routes. */
@Composable
fun AppScaffold(
    navController: NavHostController,
    actions: AppActions,
    startDestination: String = "splash",
    onEnterMain: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // As state, this makes AppScaffold recompose on every navigation, which recomputes
    // showBottomBar and isAtRootDestination below.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRouteBase = backStackEntry?.destination?.route?.substringBefore("?")
    // Example: "user?login={login}" becomes "user", which is in bottomBarRoutes, so the bar shows
    // on other users' profiles. "post" is not in the set, so detail screens hide the bar.
    val showBottomBar = currentRouteBase in bottomBarRoutes

    // A double back press on the graph's root destination leaves the app.
    val activity = LocalContext.current as? Activity
    // remember keeps the time across recompositions. The start value of 0 puts the first press far
    // outside the window, so it always shows the hint.
    var lastBackPressTime by remember { mutableLongStateOf(0L) }
    // previousBackStackEntry is null when the current destination is the only visible one.
    // Everywhere else the handler is disabled, and normal back navigation runs.
    val isAtRootDestination = navController.previousBackStackEntry == null
    // The string is resolved here because stringResource is composable and cannot be called inside
    // the BackHandler callback.
    val exitHintText = stringResource(R.string.common_press_back_again_to_exit)
    BackHandler(enabled = isAtRootDestination) {
        val now = System.currentTimeMillis()
        // Example: a first press at 10000 ms stores 10000 and shows the toast. A press at 11500 is
        // 1500 ms later and leaves the app. A press at 12500 would be 2500 ms later and would only
        // restart the window.
        if (now - lastBackPressTime < DOUBLE_BACK_EXIT_MS) {
            // moveTaskToBack sends the task to the background without finishing the activity. If
            // the context is not an Activity, the safe call does nothing.
            activity?.moveTaskToBack(true)
        } else {
            lastBackPressTime = now
            Toast.makeText(activity, exitHintText, Toast.LENGTH_SHORT).show()
        }
    }

    // innerPadding goes to the NavHost, so screens are laid out above the bottom bar whenever it
    // is shown.
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // Both callbacks receive the tapped tab's route. The bar itself decides whether a
                // tap is a switch or a double-tap reload.
                CompactBottomBar(
                    currentBase = currentRouteBase,
                    onSelect = { tab -> navController.navigateToTab(tab.route) },
                    onReload = { tab -> navController.reloadCurrentTab(tab.route) },
                )
            }
        },
        containerColor = colors.backgroundPrimary,
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.padding(innerPadding),
        ) {
            // Splash / auth
            composable("splash") {
                // Each exit from splash pops splash inclusive, so back never returns to it.
                // onEnterMain is handed to the caller of AppScaffold.
                StartRoute(
                    onEnterMain = onEnterMain,
                    onAccountStatus = {
                        navController.navigate("account_status") {
                            popUpTo("splash") { inclusive = true }
                        }
                    },
                    onLogin = {
                        navController.navigate("login") {
                            popUpTo("splash") { inclusive = true }
                        }
                    },
                )
            }
            composable("login") {
                // These screens are pushed on top of login, so back from registration or password
                // recovery returns here.
                LoginRoute(
                    onEnterMain = onEnterMain,
                    onAccountStatus = { navController.navigate("account_status") },
                    onRegistration = { navController.navigate("registration") },
                    onPasswordRecovery = { navController.navigate("password_recovery") },
                )
            }
            composable("registration") {
                RegistrationRoute(
                    onAccountStatus = {
                        navController.navigate("account_status") {
                            // Pops login and registration together, so back from account status
                            // lands on neither.
                            popUpTo("login") { inclusive = true }
                        }
                    },
                )
            }
            composable("password_recovery") {
                PasswordRecoveryRoute(
                    onSent = {
                        navController.navigate("password_recovery_sent") {
                            // Replaces the recovery form with the confirmation screen, so back
                            // skips the form.
                            popUpTo("password_recovery") { inclusive = true }
                        }
                    },
                )
            }
            composable("password_recovery_sent") {
                PasswordRecoverySentRoute(
                    onBackToLogin = {
                        navController.navigate("login") {
                            popUpTo(0) { inclusive = true }
                        }
                    },
                )
            }
            composable("account_status") {
                AccountStatusRoute(
                    onEnterMain = onEnterMain,
                    onLogin = {
                        navController.navigate("login") {
                            popUpTo(0) { inclusive = true }
                        }
                    },
                )
            }

            // Bottom tabs
            composable(BottomTab.GlobalWall.route) {
                // Each tab screen receives the same actions object that was passed into
                // AppScaffold.
                GlobalWallRoute(actions = actions)
            }
            composable(BottomTab.Recommendations.route) {
                RecommendationsRoute(actions = actions)
            }
            composable(BottomTab.Subscriptions.route) {
                SubscriptionsWallRoute(actions = actions)
            }
            composable(BottomTab.Notifications.route) {
                NotificationsRoute(actions = actions)
            }
            // Both "profile" and "user" render ProfileRoute, and a missing login query yields
            // null. Both routes highlight the Profile tab, but only "profile" counts as that tab's
            // own page for a double-tap reload.
            composable(
                route = "profile?login={login}",
                arguments = listOf(
                    navArgument("login") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { backEntry ->
                ProfileRoute(
                    login = backEntry.arguments?.getString("login"),
                    actions = actions,
                )
            }
            // This is the second entry point to ProfileRoute, with the same nullable login
            // argument.
            composable(
                route = "user?login={login}",
                arguments = listOf(
                    navArgument("login") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { backEntry ->
                ProfileRoute(
                    login = backEntry.arguments?.getString("login"),
                    actions = actions,
                )
            }

            // Detail & creation
            composable(
                route = "post?postId={postId}&imageUrl={imageUrl}&description={description}&w={w}&h={h}",
                arguments = listOf(
                    navArgument("postId") { type = NavType.IntType; defaultValue = -1 },
                    navArgument("imageUrl") { type = NavType.StringType; nullable = true; defaultValue = null },
                    navArgument("description") { type = NavType.StringType; nullable = true; defaultValue = null },
                    navArgument("w") { type = NavType.IntType; defaultValue = 0 },
                    navArgument("h") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) { backEntry ->
                PostDetailRoute(
                    postId = backEntry.arguments?.getInt("postId") ?: -1,
                    imageUrl = backEntry.arguments?.getString("imageUrl"),
                    description = backEntry.arguments?.getString("description"),
                    width = backEntry.arguments?.getInt("w") ?: 0,
                    height = backEntry.arguments?.getInt("h") ?: 0,
                    actions = actions,
                )
            }
            // This route has no arguments.
            composable("create_post") {
                CreatePostRoute(actions = actions)
            }
            // photoUri is null when the route is opened without the query.
            composable(
                route = "publish_settings?photoUri={photoUri}",
                arguments = listOf(
                    navArgument("photoUri") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { backEntry ->
                PublishSettingsRoute(
                    photoUri = backEntry.arguments?.getString("photoUri"),
                    actions = actions,
                )
            }
            composable("profile_settings") {
                ProfileSettingsRoute(actions = actions)
            }
            // orEmpty turns a missing login into an empty string, because FollowersRoute takes a
            // non-null profileLogin.
            composable(
                route = "followers?login={login}",
                arguments = listOf(
                    navArgument("login") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { backEntry ->
                FollowersRoute(
                    profileLogin = backEntry.arguments?.getString("login").orEmpty(),
                    actions = actions,
                )
            }
            // A missing login becomes an empty string here too.
            composable(
                route = "following?login={login}",
                arguments = listOf(
                    navArgument("login") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { backEntry ->
                FollowingRoute(
                    profileLogin = backEntry.arguments?.getString("login").orEmpty(),
                    actions = actions,
                )
            }
            // A missing query reaches SearchResultsRoute as an empty string.
            composable(
                route = "search_results?query={query}",
                arguments = listOf(
                    navArgument("query") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { backEntry ->
                SearchResultsRoute(
                    query = backEntry.arguments?.getString("query").orEmpty(),
                    actions = actions,
                )
            }
            // A missing query reaches SearchUsersRoute as an empty string.
            composable(
                route = "search_users?query={query}",
                arguments = listOf(
                    navArgument("query") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { backEntry ->
                SearchUsersRoute(
                    query = backEntry.arguments?.getString("query").orEmpty(),
                    actions = actions,
                )
            }

            // Menu sub-screens
            composable("menu") { MenuRoute(actions = actions) }
            // Menu sub-screens use plain routes with no arguments and share the same actions.
            composable("about") { AboutRoute(actions = actions) }
            composable("app_settings") { AppSettingsRoute(actions = actions) }
            composable("account_settings") { AccountSettingsRoute(actions = actions) }
            composable("accounts") { AccountsRoute(actions = actions) }
            composable("saved") { SavedPostsRoute(actions = actions) }
            composable("archived") { ArchivedPostsRoute(actions = actions) }
            composable("blacklist") { BlacklistRoute(actions = actions) }

            // Messages
            composable(
                route = "messages?chatWith={chatWith}",
                arguments = listOf(
                    navArgument("chatWith") {
                        // chatWith is null when messages are opened without a chat to open.
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { backEntry ->
                MessagingRoute(
                    openChatWith = backEntry.arguments?.getString("chatWith"),
                    actions = actions,
                )
            }
        }
    }
}

/**
 * Draws a row of equally wide tabs, one per BottomTab entry in declaration order, with a thin
 * divider along its top edge. It holds no navigation state of its own and only reports taps
 * through onSelect and onReload.
 */
@Composable
private fun CompactBottomBar(
    currentBase: String?,
    onSelect: (BottomTab) -> Unit,
    onReload: (BottomTab) -> Unit,
) {
    val colors = GalveTorTheme.colors
    val activeTint = colors.navActive
    val inactiveTint = colors.navInactive

    // Time of the last tap, per tab. A second tap on the active tab within [DOUBLE_TAP_MS] is a
    // double tap and reloads the tab instead of calling onSelect.
    val lastTapMs = remember { HashMap<BottomTab, Long>() }

    Surface(
        color = colors.backgroundPrimary,
    ) {
        // drawBehind comes before navigationBarsPadding and height in the chain, so the divider
        // spans the whole bar including the system inset. The bar's total height is 56 dp plus the
        // navigation bar inset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // The line sits at half the stroke width so the whole stroke stays inside the
                    // bar. At 2x density the 2 px stroke is centred at y = 1 and covers 0 to 2.
                    val strokeWidth = 1.dp.toPx()
                    drawLine(
                        color = colors.divider,
                        start = Offset(0f, strokeWidth / 2),
                        end = Offset(size.width, strokeWidth / 2),
                        strokeWidth = strokeWidth,
                    )
                }
                .navigationBarsPadding()
                .height(56.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The order of entries sets the order of the tabs. The remember calls inside this loop
            // are tied to position, so they rely on that order not changing.
            BottomTab.entries.forEach { tab ->
                val selected = if (tab == BottomTab.Profile) {
                    // Profile counts as selected on both "profile" and "user". Every other tab is
                    // selected only on its own base route.
                    currentBase == BottomTab.Profile.route || currentBase == "user"
                } else {
                    currentBase == tab.route.substringBefore("?")
                }
                // Only a double tap on the tab's own base page reloads it.
                val isSameTabBase = if (tab == BottomTab.Profile) {
                    // On "user", the Profile tab is highlighted but is not on its own page, so a
                    // tap there calls onSelect and does not count toward a double tap.
                    currentBase == BottomTab.Profile.route
                } else {
                    currentBase == tab.route.substringBefore("?")
                }
                val tint = if (selected) activeTint else inactiveTint
                // Each tab gets one remembered interaction source. With indication set to null, a
                // tap shows no ripple.
                val tabInteractionSource = remember { MutableInteractionSource() }
                // weight(1f) gives every tab the same share of the row width.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = tabInteractionSource,
                            indication = null,
                            onClick = {
                                if (!isSameTabBase) {
                                    // A tap on another tab just switches to it.
                                    lastTapMs[tab] = 0L
                                    // The reset above means the first tap after coming back to
                                    // this tab is never read as the second half of a double tap.
                                    onSelect(tab)
                                } else {
                                    // Example: a tap on the active tab at 1000 ms records 1000. A
                                    // tap at 1300 is 300 ms later, so it reloads and resets the
                                    // time to 0. A third tap at 1600 is measured from 0, so it
                                    // only records, and a triple tap reloads once. A single tap on
                                    // the active tab changes nothing on screen.
                                    val now = System.currentTimeMillis()
                                    // A tab with no entry reads as 0. lastTapMs is a plain
                                    // HashMap, not state, so writes cause no recomposition. It is
                                    // lost when the bar leaves composition on a route without the
                                    // bar.
                                    val last = lastTapMs[tab] ?: 0L
                                    if (now - last < DOUBLE_TAP_MS) {
                                        // Double tap: reload the tab.
                                        lastTapMs[tab] = 0L
                                        onReload(tab)
                                    } else {
                                        // First tap: only record the time.
                                        lastTapMs[tab] = now
                                    }
                                }
                            },
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon is filled when the tab is selected and outlined otherwise. The tab
                    // title doubles as the icon's content description.
                    Icon(
                        imageVector = if (selected) tab.iconFilled else tab.iconOutlined,
                        contentDescription = stringResource(tab.titleRes),
                        modifier = Modifier.size(24.dp),
                        tint = tint,
                    )
                    // The label is held to one 10 sp line with an ellipsis, so long titles cannot
                    // grow the fixed-height bar.
                    Text(
                        text = stringResource(tab.titleRes),
                        color = tint,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
    }
}
