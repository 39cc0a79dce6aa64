package com.galvetor.android.feature.menu.accountsettings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.galvetor.android.R

/**
 * `AccountSettingsScreen.kt` 에서 쓰는 정적 composable lambda 싱글톤.
 *
 * - line 103: 로그인 라벨 텍스트
 * - line 294: session revoke 버튼 (`OutlinedButton`) 라벨 텍스트
 *
 * 둘 다 정적 stringResource 호출. 컨텍스트 의존 capture 없음.
 */
internal object ComposableSingletons_AccountSettingsScreenKt {

    /**
     * Kept as one shared instance so every composition reuses the same login label lambda, which
     * captures nothing.
     */
    @JvmField
    val lambda_1226433229: @Composable () -> Unit = { Text(stringResource(R.string.acc_login)) }

    /**
     * The RowScope receiver lets this label fill a row-based content slot; the text is fixed at
     * 13sp.
     */
    @JvmField
    val lambda_1346511317: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.acc_session_revoke), fontSize = 13.sp) }
}
