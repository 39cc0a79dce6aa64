/*
 * Holds two composable lambdas in an object so the same instances are reused on every
 * recomposition. One is a subscriptions-wall title bar for a lazy list item, and the other is a
 * 14sp text label for a row.
 */
package com.galvetor.android.feature.feed.subscriptionswall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.FeedTopBar

object ComposableSingletonsSubscriptionsWallScreenKt {
    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        FeedTopBar(title = stringResource(R.string.title_subscriptions_wall))
    }

    internal val moreButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_more), fontSize = 14.sp)
    }
}
