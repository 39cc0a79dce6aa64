/*
 * Holds the navigation route names as constants and builds the two routes that carry a login as a
 * query parameter.
 */
package com.galvetor.android.navigation

object Routes {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val REGISTRATION = "registration"
    const val PASSWORD_RECOVERY = "password_recovery"
    const val PASSWORD_RECOVERY_SENT = "password_recovery_sent"
    const val MENU = "menu"
    const val SEARCH_RESULTS = "search_results"
    const val SEARCH_USERS = "search_users"
    /**
     * profile() returns this bare value when the login is null or empty, and for a login such as
     * "ann" it returns "profile?login=ann".
     */
    const val PROFILE = "profile" // optional login query param
    // Public profile route has required login query param.
    const val USER = "user"
    /**
     * The login is inserted as given, so user("ann") yields "user?login=ann" and an empty login
     * yields "user?login=".
     */
    fun user(login: String): String = "$USER?login=$login"
    const val FOLLOWERS = "followers"
    const val FOLLOWING = "following"
    const val SAVED = "saved"
    const val BLACKLIST = "blacklist"
    const val ARCHIVED = "archived"
    const val ACCOUNTS = "accounts"
    const val ACCOUNT_SETTINGS = "account_settings"
    const val PROFILE_SETTINGS = "profile_settings"
    // Parameter-less pages.
    const val APP_SETTINGS = "app_settings"
    const val PUBLISH_SETTINGS = "publish_settings"
    const val ABOUT = "about"
    const val POST = "post"
    const val ACCOUNT_STATUS = "account_status"
    const val MESSAGES = "messages"
    const val CREATE_POST = "create_post"

    // Profile with optional login parameter.
    fun profile(login: String? = null): String =
        if (login.isNullOrEmpty()) PROFILE
        else "$PROFILE?login=$login"
}
