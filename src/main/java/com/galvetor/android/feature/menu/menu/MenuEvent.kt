package com.galvetor.android.feature.menu.menu

/**
 * Logout outcomes; the menu route sends both to the login screen.
 */
sealed interface MenuEvent {
    /** Logged out — without a message the default text is shown. */
    data class LoggedOut(val message: String?) : MenuEvent

    /** Silent logout — straight to login with no message. */
    data object LoggedOutSilent : MenuEvent
}
