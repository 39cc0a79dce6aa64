package com.galvetor.android.core.designsystem.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popup [gapPx] pixels above the anchor, centred on it horizontally.
 * When there is no room above, it goes below the anchor instead.
 */
internal class AboveAnchorPopupPositionProvider(
    private val gapPx: Int,
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Centres on the anchor, e.g. left 100, width 40, popup 60 gives 90. coerceAtLeast(0)
        // keeps the clamp range valid for popups wider than the window.
        val x = (anchorBounds.left + anchorBounds.width / 2 - popupContentSize.width / 2)
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))

        val aboveY = anchorBounds.top - popupContentSize.height - gapPx
        // A negative aboveY would cross the window top, so the popup moves below the anchor.
        val y = if (aboveY >= 0) aboveY else anchorBounds.bottom + gapPx

        return IntOffset(x, y)
    }
}
