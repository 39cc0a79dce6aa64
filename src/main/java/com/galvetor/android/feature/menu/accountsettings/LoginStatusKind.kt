/*
 * Three kinds of login status: error, success or neutral.
 */
package com.galvetor.android.feature.menu.accountsettings

enum class LoginStatusKind { Error, Success, Neutral }
