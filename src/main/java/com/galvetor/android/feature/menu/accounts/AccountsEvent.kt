package com.galvetor.android.feature.menu.accounts

/**
 * Results of account actions reported to the accounts screen.
 */
sealed interface AccountsEvent {
    data object AccountAdded : AccountsEvent
    data class Activated(val login: String) : AccountsEvent
    /**
     * message may be null when the failure carries no text.
     */
    data class AddFailed(val message: String?) : AccountsEvent
    data object AddErrorProcessing : AccountsEvent

    /** After the logout the app switched to the stored account [login]. */
    data class SwitchedAfterLogout(val login: String) : AccountsEvent
    /** After the logout the login screen must be opened. */
    data object GoToLogin : AccountsEvent
}
