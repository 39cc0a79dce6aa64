/*
 * Defines the bottom navigation tabs, each pairing a route string with a title string resource and
 * an outlined and a filled icon. fromRoute turns a route back into its tab by exact string match.
 */
package com.galvetor.android.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView as GridViewFilled
import androidx.compose.material.icons.filled.Explore as ExploreFilled
import androidx.compose.material.icons.filled.Notifications as NotificationsFilled
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.ui.graphics.vector.ImageVector

import com.galvetor.android.R

enum class BottomTab(
    val route: String,
    val titleRes: Int,
    val iconOutlined: ImageVector,
    val iconFilled: ImageVector,
) {
    /**
     * Declaration order is the order entries yields, so it is the order fromRoute scans. Routes
     * must stay distinct, since a duplicate route would always resolve to the earlier tab.
     */
    GlobalWall("feed", R.string.title_global_wall, Icons.Outlined.GridView, Icons.Filled.GridViewFilled),
    Recommendations(
        "recommendations",
        R.string.title_recommendations,
        Icons.Outlined.Explore,
        Icons.Filled.ExploreFilled,
    ),
    Subscriptions(
        "subscriptions",
        R.string.title_subscriptions_wall,
        Icons.Outlined.FavoriteBorder,
        Icons.Filled.Favorite,
    ),
    Notifications(
        "notifications",
        R.string.title_notifications,
        Icons.Outlined.Notifications,
        Icons.Filled.NotificationsFilled,
    ),
    Profile("profile", R.string.title_profile, Icons.Outlined.PersonOutline, Icons.Filled.Person);

    /**
     * Matching is exact and case-sensitive: fromRoute("profile") gives Profile, while "Profile" or
     * "feed/1" give GlobalWall.
     */
    companion object {
        // Unknown routes fall back to the global wall.
        fun fromRoute(route: String): BottomTab = entries.firstOrNull { it.route == route } ?: GlobalWall
    }
}
