/*
 * Builds the About screen's inputs: the version name is read from the current context, back goes
 * through the app actions, and each link callback opens a fixed address before all of them are
 * passed to AboutScreen.
 */
package com.galvetor.android.feature.menu.about

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.galvetor.android.feature.auth.appVersionName
import com.galvetor.android.navigation.AppActions

/**
 * Entry point of the About screen: supplies [AboutScreen] with its dependencies (the app
 * version, opening external links and going back).
 */
@Composable
fun AboutRoute(actions: AppActions) {
    val context = LocalContext.current
    val version = appVersionName(context)

    // Each lambda is remembered with the value it captures as the key, so recomposition reuses the
    // same instance and a new one is made only when actions or context changes.
    val onBack = remember(actions) { { actions.back() } }
    val onTelegram = remember(context) { { openUrl(context, "https://t.me/sample_news") } }
    val onTerms = remember(context) { { openUrl(context, "https://docs.app.example/Doc/TermsOfUse") } }
    val onPrivacy = remember(context) { { openUrl(context, "https://docs.app.example/Doc/PrivacyPolicy") } }
    val onPlatformTerms = remember(context) { { openUrl(context, "https://docs.app.example/Doc/PlatformTerms") } }

    AboutScreen(
        version,
        onBack,
        onTelegram,
        onTerms,
        onPrivacy,
        onPlatformTerms,
    )
}

/**
 * Sends a view intent for the parsed address, so the system chooses which app opens it.
 */
private fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
