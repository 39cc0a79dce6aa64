/*
 * Shows one post's detail screen by wiring a PostDetailViewModel, built from the application
 * container's repositories and session, to PostDetailScreen. When the screen is entered, and again
 * whenever postId changes, the navigation arguments go to the view model first and then post data
 * and comments are loaded. A separate effect turns the view model's one-off events into toasts or
 * profile navigation. The raw description is turned into clickable text before it reaches the
 * screen along with the collected state. Post deletion is confirmed through a locally remembered
 * flag, while comment deletion is confirmed through the view model's pending comment.
 */
package com.galvetor.android.feature.post.detail

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Comment
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.navigation.AppActions
import java.util.regex.Pattern

@Composable
fun PostDetailRoute(
    postId: Int,
    imageUrl: String?,
    description: String?,
    width: Int = 0,
    height: Int = 0,
    actions: AppActions
) {
    val context = LocalContext.current
    
    // Accent colour from the app theme
    val accentColorFromTheme = GalveTorTheme.colors.accentPrimary
    
    // The cast reaches the app-wide container that supplies the repositories and session manager,
    // so the application class must be GalveTorApplication or this throws.
    val app = context.applicationContext as GalveTorApplication
    // viewModel() reuses an existing instance for the same owner and class, so the initializer
    // runs only on first creation and captures the postId given then.
    val viewModel: PostDetailViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                PostDetailViewModel(
                    app = app,
                    postId = postId,
                    postRepo = app.container.postRepository,
                    menuRepo = app.container.menuRepository,
                    session = app.container.sessionManager
                )
            }
        }
    )
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values are read-only snapshots for the UI.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val comments by viewModel.comments.collectAsStateWithLifecycle()
    val commentInput by viewModel.commentInput.collectAsStateWithLifecycle()
    val commentPendingDelete by viewModel.commentPendingDelete.collectAsStateWithLifecycle()
    val commentMenuTarget by viewModel.commentMenuTarget.collectAsStateWithLifecycle()
    val isEditingDescription by viewModel.isEditingDescription.collectAsStateWithLifecycle()
    val editedDescriptionText by viewModel.editText.collectAsStateWithLifecycle()
    // Post-delete dialog visibility is held by the composition rather than the view model.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Placeholder set-up and data loading
    LaunchedEffect(postId) {
        // The placeholder call receives the navigation arguments before the loads start.
        viewModel.initPlaceholder(imageUrl, description, width, height)
        viewModel.loadPostData()
        viewModel.loadComments()
    }

    // Handles ViewModel events (toasts, navigation)
    LaunchedEffect(Unit) {
        // Collection runs for as long as this composable stays in the composition, because the
        // effect is keyed on Unit.
        viewModel.events.collect { event ->
            when (event) {
                is PostDetailEvent.Toast ->
                    Toast.makeText(context, event.text, Toast.LENGTH_SHORT).show()
                is PostDetailEvent.NavigateToProfile ->
                    actions.openProfile(event.login)
            }
        }
    }

    // The clickable description is built here, where GalveTorTheme.colors is available
    val annotatedDescription = remember(state.descriptionRaw, accentColorFromTheme) {
        // Keyed only on the raw description and the accent colour, so the link spans and their
        // closures are rebuilt only when one of those changes.
        buildClickableDescription(
            context = context,
            description = state.descriptionRaw ?: "",
            accentColor = accentColorFromTheme,
            actions = actions
        )
    }

    // State with the clickable text in place
    val stateWithAnnotated = state.copy(description = annotatedDescription)

    PostDetailScreen(
        state = stateWithAnnotated,
        comments = comments,
        commentInput = commentInput,
        onCommentInputChange = { viewModel.setCommentInput(it) },
        onBack = { actions.back() },
        onUserClick = { username -> actions.openProfile(username) },
        onReact = { reactionCode ->
            viewModel.handleReactionClick(reactionCode)
        },
        onDoubleTapImage = { viewModel.reactWithHeartOnDoubleTap() },
        onSendComment = { viewModel.sendComment() },
        onReplyClick = { login -> viewModel.addReplyToComment(login) },
        onCommentLongClick = { comment -> viewModel.onCommentLongClick(comment) },
        commentMenuTarget = commentMenuTarget,
        onDismissCommentMenu = { viewModel.dismissCommentMenu() },
        onCommentDelete = { comment -> viewModel.requestCommentDelete(comment) },
        canDeleteComment = { comment -> viewModel.canDeleteComment(comment) },
        onOpenInBrowser = {
            val url = "https://photoshare.example/post$postId"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        },
        onSave = { viewModel.savePost() },
        onUnsave = { viewModel.unsavePost() },
        onArchive = { viewModel.archivePost() },
        onUnarchive = { viewModel.unarchivePost() },
        onDelete = { showDeleteDialog = true },
        onReport = {
            Toast.makeText(context, context.getString(R.string.post_report_sent), Toast.LENGTH_SHORT).show()
        },
        onEdit = { viewModel.requestEditDescription() },
        isEditingDescription = isEditingDescription,
        editText = editedDescriptionText,
        onEditTextChange = { viewModel.setEditText(it) },
        onSaveDescription = { viewModel.saveEditDescription() },
        onCancelEdit = { viewModel.cancelEditDescription() }
    )

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    viewModel.deletePost()
                }) {
                    Text(stringResource(R.string.common_delete), color = GalveTorTheme.colors.statusError)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.post_delete_title)) }
        )
    }

    commentPendingDelete?.let { comment ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissCommentDelete() },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteComment(comment.commentId)
                        viewModel.dismissCommentDelete()
                    }
                ) { Text(stringResource(R.string.common_delete), color = GalveTorTheme.colors.statusError) }
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissCommentDelete() }
                ) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.post_delete_comment_title)) }
        )
    }
}

/**
 * Builds a clickable description with links, hashtags, mentions, emails and phone numbers
 */
private fun buildClickableDescription(
    context: Context,
    description: String,
    accentColor: Color,
    actions: AppActions
): AnnotatedString {
    // Empty text has no ranges to scan, so an empty AnnotatedString is returned at once.
    if (description.isEmpty()) {
        return AnnotatedString("")
    }

    val linkStyle = TextLinkStyles(
        style = SpanStyle(
            color = accentColor,
            textDecoration = TextDecoration.None
        )
    )

    // Pairs a matched character range [start, end) with the action to run when that range is
    // tapped.
    data class Match(
        val start: Int,
        val end: Int,
        val action: () -> Unit
    )

    val processedRanges = mutableListOf<Match>()
    // One flag per character marks text already claimed by an earlier match.
    val occupiedSpace = BooleanArray(description.length)

    val patterns = mapOf(
        Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}") to { match: String ->
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.fromParts("mailto", match, null)
            }
            context.startActivity(intent)
        },
        Pattern.compile("(?:(?:https?://|www\\.)[\\w\\d\\-_]+(?:\\.[\\w\\d\\-_]+)+|\\b(?:[a-z\\d-]+\\.)+[a-z]{2,}\\b)(?:[/?#][^\\s]*)?") to { match: String ->
            val url = if (!match.startsWith("http://") && !match.startsWith("https://")) {
                "http://$match"
            } else {
                match
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        },
        Pattern.compile("(?<=\\s|^)\\+?[78][\\s\\-.()]*\\d{3}[\\s\\-.()]*\\d{3}[\\s\\-.()]*\\d{2}[\\s\\-.()]*\\d{2}(?=\\s|$)") to { match: String ->
            val cleanPhone = match.filter { it.isDigit() || it == '+' }
            val intent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.fromParts("tel", cleanPhone, null)
            }
            context.startActivity(intent)
        },
        Pattern.compile("#(\\w+)") to { match: String ->
            val tag = match.substring(1)
            actions.openSearchResults(tag)
        },
        Pattern.compile("@([\\w.-]+)") to { match: String ->
            val username = match.substring(1)
            actions.openProfile(username)
        }
    )

    for ((pattern, action) in patterns) {
        val matcher = pattern.matcher(description)
        // find() walks the whole description for the current pattern, returning non-overlapping
        // matches from left to right.
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()

            var hasOverlap = false
            // A match is dropped entirely if any of its characters are already claimed; a shorter
            // remainder is not tried.
            for (i in start until end) {
                if (occupiedSpace[i]) {
                    hasOverlap = true
                    break
                }
            }

            if (!hasOverlap) {
                // The matched text is read now, while the matcher is positioned on this match, and
                // captured by the closure, because the matcher moves on before any tap happens.
                val text = matcher.group(0)!!
                processedRanges.add(Match(start = start, end = end, action = { action(text) }))
                for (i in start until end) {
                    occupiedSpace[i] = true
                }
            }
        }
    }

    return buildAnnotatedString {
        append(description)

        for (matchData in processedRanges) {
            // Every range gets a Clickable annotation with the same tag and style, and a tap runs
            // that range's stored action.
            addLink(
                LinkAnnotation.Clickable(
                    tag = "link",
                    linkInteractionListener = { matchData.action() },
                    styles = linkStyle
                ),
                matchData.start,
                matchData.end
            )
        }
    }
}
