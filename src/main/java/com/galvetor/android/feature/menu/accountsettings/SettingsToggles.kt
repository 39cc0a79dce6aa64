/*
 * Four push notification switches and an online-visibility switch, all off by default.
 */
package com.galvetor.android.feature.menu.accountsettings

data class SettingsToggles(
    val pushFollowers: Boolean = false,
    val pushReactions: Boolean = false,
    val pushRecommendations: Boolean = false,
    val pushMessages: Boolean = false,
    val showOnline: Boolean = false,
)
