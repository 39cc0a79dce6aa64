/*
 * Wraps the settings screen for navigation, remembering an onBack callback that calls
 * actions.back().
 */
package com.galvetor.android.feature.menu.appsettings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galvetor.android.navigation.AppActions

@Composable
fun AppSettingsRoute(actions: AppActions) {
    AppSettingsScreen(onBack = remember(actions) { { actions.back() } })
}
