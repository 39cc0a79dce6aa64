package com.galvetor.android.feature.menu.accountsettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.galvetor.android.R

/**
 * Static composable lambdas for the labels of `AccountSettingsScreen.kt`: the login field and the
 * session revoke button. Both only call stringResource and capture nothing.
 */
internal object ComposableSingletons_AccountSettingsScreenKt {

    /**
     * Kept as one shared instance so every composition reuses the same login label lambda, which
     * captures nothing.
     */
    @JvmField
    val loginLabel: @Composable () -> Unit = { Text(stringResource(R.string.acc_login)) }

    /**
     * The RowScope receiver lets this label fill a row-based content slot; the text is fixed at
     * 13sp.
     */
    @JvmField
    val revokeSessionLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.acc_session_revoke), fontSize = 13.sp) }
}
