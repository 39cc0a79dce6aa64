/*
 * Passes the back-to-login callback unchanged to PasswordRecoverySentScreen and holds no state.
 */
package com.galvetor.android.feature.auth.passwordrecovery

import androidx.compose.runtime.Composable

@Composable
fun PasswordRecoverySentRoute(onBackToLogin: () -> Unit) {
    PasswordRecoverySentScreen(onBackToLogin = onBackToLogin)
}
