package com.galvetor.android.core.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/*
 * Design System 의 길게 누름 컨텍스트 메뉴 표면.
 *
 * 호출 화면은 좌표 추적만 담당하고
 * (`Modifier.trackPressOffset` + `rememberPressOffset` + `pressDpOffset`), 표면 시각(모양/색/
 * 테두리) 은 본 파일에 토큰화한다.
 */

/**
 * MM 컨텍스트 메뉴 호스트 — 길게 누름/우클릭 결과 모드 선택 표면.
 *
 * @param expanded 컨텍스트 메뉴 표시 여부 — 호출 화면이 상태 소유
 * @param onDismiss 외부 탭 / back 닫기 콜백
 * @param offset 트리거 위치 (DpOffset) — 보통 `pressDpOffset(rememberPressOffset())` 결과
 * @param content M3 `DropdownMenuItem` 자식 (`MmContextMenuItem` 권장)
 */
@Composable
fun MmContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GalveTorTheme.colors
    // Both elevations are zero, so the border alone separates the surface and surfaceElevated is
    // not tinted by tonal elevation.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = modifier,
        offset = offset,
        shape = RoundedCornerShape(14.dp),
        containerColor = colors.surfaceElevated,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(width = 1.dp, color = colors.divider),
        content = content,
    )
}

/**
 * MM 컨텍스트 메뉴 항목 1줄 — 아이콘 + 라벨. destructive = error tint, 그 외 = textPrimary.
 */
@Composable
fun MmContextMenuItem(
    label: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    destructive: Boolean = false,
) {
    val colors = GalveTorTheme.colors
    val color = if (destructive) colors.statusError else colors.textPrimary
    DropdownMenuItem(
        text = { Text(text = label, color = color) },
        onClick = onClick,
        leadingIcon = icon?.let {
            {
                // The icon is decorative because the label text already names the action.
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    tint = color,
                )
            }
        },
    )
}

/**
 * 마지막 pointerInput 좌표를 기억하기 위한 Offset state 를 노출 — 컨텍스트 메뉴 트리거에 손가락
 * 위치를 연결하는 헬퍼. `trackPressOffset` Modifier 가 이 state 를 갱신.
 *
 * 호출 화면: `val pressOffset = rememberPressOffset()`
 */
@Composable
fun rememberPressOffset(): MutableState<Offset> = remember { mutableStateOf(Offset.Zero) }

/**
 * pointerInput Modifier — 마지막 down 좌표를 주입한 Offset state 에 기록. 카드/셀에 부착해
 * 컨텍스트 메뉴 트리거 좌표 소스 제공. `requireUnconsumed=false` — 이미 소비된 down 이어도
 * 좌표 기록을 막지 않음.
 */
fun Modifier.trackPressOffset(state: MutableState<Offset>): Modifier =
    this.pointerInput(Unit) {
        // The block is keyed on Unit and never restarts, so pass the same state instance on every
        // recomposition, as rememberPressOffset does. Each gesture records only its first down,
        // not later moves.
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // The position is in pixels, local to the element this modifier is attached to.
            state.value = down.position
        }
    }

/**
 * Offset state → Density 변환 후 DpOffset 으로 노출. DropdownMenu offset 인자에 그대로 주입.
 */
@Composable
fun pressDpOffset(state: MutableState<Offset>): DpOffset {
    val density = LocalDensity.current
    return with(density) {
        // Reading state.value here recomposes the caller on every new down. Example: at density
        // 2.5, a down at (250px, 100px) becomes DpOffset(100.dp, 40.dp).
        DpOffset(state.value.x.toDp(), state.value.y.toDp())
    }
}
