/*
 * Draws a search screen: a rounded, single-line search field above a grid of posts that fills the
 * rest of the height. The composable keeps no state of its own. The caller owns searchText and
 * gets every edit through onSearchTextChange, so the field shows only what the caller passes back.
 * Pressing the keyboard's search key hides the soft keyboard and then calls onSearch.
 */
package com.galvetor.android.feature.search.recommendations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Post
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.post.components.PostPhotoGrid

@Composable
fun RecommendationsScreen(
    posts: List<Post>,
    searchText: String,
    onSearchTextChange: (String) -> Unit,
    onSearch: () -> Unit,
    onPostClick: (Post) -> Unit,
    onLoadMore: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // This can be null when no software keyboard controller is available, so the search action
    // calls hide through a safe call.
    val keyboard = LocalSoftwareKeyboardController.current
    Column(Modifier.fillMaxSize().background(colors.backgroundPrimary)) {
        // Modifier order matters here. The first padding sets the outer 12/8 dp margin. The clip,
        // background and border then apply only inside that margin. The last padding insets the
        // content 16 dp within the 40 dp bar.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(colors.backgroundSecondary)
                .border(1.dp, colors.borderInput, RoundedCornerShape(20.dp))
                .height(40.dp)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The icon has no content description, so accessibility services skip it.
            Icon(Icons.Default.Search, null, tint = colors.textSecondary)
            // The 28 dp start padding keeps the hint and the typed text clear of the icon at the
            // bar's start.
            Box(Modifier.fillMaxWidth().padding(start = 28.dp), contentAlignment = Alignment.TopStart) {
                // The hint shows only while the field is empty. It sits under the text field
                // because a Box stacks later children on top, and the matching 16 sp size lines it
                // up with typed text.
                if (searchText.isEmpty()) Text(stringResource(R.string.search_hint), color = colors.textTertiary, fontSize = 16.sp)
                BasicTextField(
                    value = searchText,
                    onValueChange = onSearchTextChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = colors.textPrimary, fontSize = 16.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { keyboard?.hide(); onSearch() }),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.accentPrimary),
                )
            }
        }
        // Post taps and load-more requests from the grid go straight to the caller's callbacks.
        PostPhotoGrid(
            posts = posts,
            onPostClick = onPostClick,
            onLoadMore = onLoadMore,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
