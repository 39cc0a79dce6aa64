package com.galvetor.android.feature.menu.menu

/**
 * Logout outcomes; the menu route sends both to the login screen.
 */
sealed interface MenuEvent {
    /** 로그아웃 완료 — 메시지가 없으면 기본 문구를 표시. */
    data class LoggedOut(val message: String?) : MenuEvent

    /** 무음 로그아웃 — 메시지 없이 로그인으로. */
    data object LoggedOutSilent : MenuEvent
}
