/*
 * One-shot signals that AccountStatusRoute turns into navigation to main or login, or into toast
 * messages for logout results, session expiry and load failures.
 */
package com.galvetor.android.feature.auth.accountstatus

sealed interface AccountStatusEvent {
    data object EnterMain : AccountStatusEvent
    data object Login : AccountStatusEvent
    data class LogoutResult(val message: String?) : AccountStatusEvent
    data object SessionExpired : AccountStatusEvent
    data object LoadDataError : AccountStatusEvent
    data class LoadError(val text: String, val toLogin: Boolean) : AccountStatusEvent
}
