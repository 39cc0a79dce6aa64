package com.galvetor.android.feature.menu.appsettings

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvetor.android.R
import org.koin.androidx.compose.koinViewModel

/**
 * App Settings 화면.
 */
@Composable
fun AppSettingsScreen(onBack: () -> Unit) {
    // Read here because the click lambda below cannot read a CompositionLocal, and clearCaches
    // needs this context.
    val context = LocalContext.current
    // 용량 계산은 ViewModel 이 내놓고 Compose 는 표시만.
    val vm: CacheViewModel = koinViewModel()
    // Collection pauses while the lifecycle is below STARTED, so rows can lag until the screen is
    // visible again.
    val rows by vm.state.collectAsStateWithLifecycle()
    // 이 설정 메뉴가 열릴 때 한 번 계산.
    LaunchedEffect(Unit) { vm.onAction(CacheAction.Refresh) }

    MenuDetailScaffold(title = stringResource(R.string.menu_app_settings), onBack = onBack) {
        SettingsSection(stringResource(R.string.appsettings_cache_header), spaceAfter = 12.dp) {
            Text(
                stringResource(R.string.appsettings_cache_desc),
                fontSize = 14.sp, color = GalvetorColors.MutedForeground,
            )

            // Each row shows the state text as given; the call order sets the on-screen order,
            // with the total last.
            CacheRowView(stringResource(R.string.appsettings_images), rows.images)
            CacheRowView(stringResource(R.string.appsettings_videos), rows.videos)
            CacheRowView(stringResource(R.string.appsettings_audio), rows.audio)
            CacheRowView(stringResource(R.string.appsettings_total), rows.total)

            OutlinedButton(onClick = {
                // 캐시를 비우고 즉시 재계산.
                vm.clearCaches(context)
            }) {
                Text(stringResource(R.string.appsettings_clear_cache), fontSize = 14.sp)
            }
        }
    }
}
