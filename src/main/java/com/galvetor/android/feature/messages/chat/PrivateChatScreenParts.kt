/*
 * Holds reusable Compose content lambdas for the private chat screen: back, overflow-menu and
 * close icons, plus a small centered progress spinner. Because they are top-level vals, every
 * screen that takes them as slot content gets the same lambda instance.
 */
package com.galvetor.android.feature.messages.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.galvetor.android.R

internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
}
internal val moreMenuIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.cd_menu))
}
/**
 * The LazyItemScope receiver matches the content type of a lazy list's item block, so it can be
 * passed directly, as in item(content = loadingItem).
 */
internal val loadingItem: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
                    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        // A 20 dp spinner inside 8 dp padding gives a row about 36 dp tall.
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    }
                }
/**
 * With a null content description, screen readers skip this icon, so any label must come from the
 * element that wraps it.
 */
internal val closeIcon: @Composable () -> Unit = {
            Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
        }
