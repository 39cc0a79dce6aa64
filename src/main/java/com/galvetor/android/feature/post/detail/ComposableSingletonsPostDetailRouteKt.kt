package com.galvetor.android.feature.post.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

// Button and title contents shared by the post and comment delete dialogs.
object `ComposableSingletons$PostDetailRouteKt` {
    /**
     * Drawn in statusError so the destructive choice stands apart from cancel; the same content is
     * repeated at 49 as a separate value.
     */
    internal val `lambda$1494016855`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_delete),
            color = GalveTorTheme.colors.statusError,
        )
    }

    internal val `lambda$708018965`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    /**
     * Titles take no RowScope receiver, unlike the button labels, so they fit a plain composable
     * slot.
     */
    internal val `lambda$-63498768`: @Composable () -> Unit = {
        Text(stringResource(R.string.post_delete_title))
    }

    internal val `lambda$2084123894`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_delete),
            color = GalveTorTheme.colors.statusError,
        )
    }

    internal val `lambda$1216196532`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }

    internal val `lambda$1484039695`: @Composable () -> Unit = {
        Text(stringResource(R.string.post_delete_comment_title))
    }
}
