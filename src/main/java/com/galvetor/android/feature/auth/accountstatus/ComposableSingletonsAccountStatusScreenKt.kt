package com.galvetor.android.feature.auth.accountstatus

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.galvetor.android.R

/**
 * Held in an object so the same lambda instance is reused on every recomposition.
 */
internal object `ComposableSingletons$AccountStatusScreenKt` {
    /** Content of the logout OutlinedButton. */
    internal val `lambda$_461092780`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.status_logout_btn), fontSize = 16.sp)
    }
}
