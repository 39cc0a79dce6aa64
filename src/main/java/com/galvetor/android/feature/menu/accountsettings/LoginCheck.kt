/*
 * Login check states: idle, in progress, or one of three outcomes.
 */
package com.galvetor.android.feature.menu.accountsettings

enum class LoginCheck { None, Checking, Available, Taken, TooShort }
