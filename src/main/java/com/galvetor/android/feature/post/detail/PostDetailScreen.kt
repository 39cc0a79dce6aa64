/*
 * Renders the post detail screen from parameters and sends every user action out through
 * callbacks. The caller owns the post state, the comment input, the open comment menu target and
 * the description edit text; only the post menu's open flag lives here. PostDetailScreen stacks
 * the toolbar, the header with PostMenu, the hero image, reactions, the date and views row, the
 * description or its editor, the comment input and one CommentRow per comment in a single vertical
 * scroll. CommentRow shows its context menu at the finger when the caller makes its comment the
 * menu target. formatRelativeDate turns each comment's server timestamp into a relative label.
 */
package com.galvetor.android.feature.post.detail

import android.content.ClipData
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.data.model.Comment
import com.galvetor.android.core.designsystem.components.GradientAvatar
import com.galvetor.android.core.designsystem.components.MmContextMenu
import com.galvetor.android.core.designsystem.components.MmContextMenuItem
import com.galvetor.android.core.designsystem.components.ReactionsBar
import com.galvetor.android.core.designsystem.components.pressDpOffset
import com.galvetor.android.core.designsystem.components.rememberPressOffset
import com.galvetor.android.core.designsystem.components.trackPressOffset
import com.galvetor.android.core.designsystem.theme.AvatarSize
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.post.components.ZoomablePostImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Post screen: hero image (zoom/double-tap), post menu, reactions,
 * description with inline editing (owner only), comments with
 * reply/long-press/delete, and comment input.
 */
@Composable
fun PostDetailScreen(
  state: PostDetailState,
  comments: List<Comment>,
  commentInput: TextFieldValue,
  onCommentInputChange: (TextFieldValue) -> Unit,
  onBack: () -> Unit,
  onUserClick: (login: String) -> Unit,
  onReact: (emoji: String) -> Unit,
  onDoubleTapImage: () -> Unit,
  onSendComment: () -> Unit,
  onReplyClick: (login: String) -> Unit,
  onCommentLongClick: (Comment) -> Unit,
  /** Comment whose context menu is open; null when the menu is closed. */
  commentMenuTarget: Comment?,
  onDismissCommentMenu: () -> Unit,
  onCommentDelete: (Comment) -> Unit,
  canDeleteComment: (Comment) -> Boolean,
  // Post menu (three dots).
  onOpenInBrowser: () -> Unit,
  onSave: () -> Unit,
  onUnsave: () -> Unit,
  onArchive: () -> Unit,
  onUnarchive: () -> Unit,
  onDelete: () -> Unit,
  onReport: () -> Unit,
  onEdit: () -> Unit,
  // Description (inline editing, owner).
  isEditingDescription: Boolean,
  editText: String,
  onEditTextChange: (String) -> Unit,
  onSaveDescription: () -> Unit,
  onCancelEdit: () -> Unit,
) {
  val colors = GalveTorTheme.colors
  // This is the only UI state held by this screen. remember keeps it across recompositions but not
  // across configuration changes, so a rotation closes the post menu.
  var menuExpanded by remember { mutableStateOf(false) }

  // imePadding shrinks the outer column by the keyboard height. The inner scroll can then still
  // bring the comment input above the keyboard.
  Column(Modifier.fillMaxSize().background(colors.backgroundPrimary).imePadding()) {
    // All content in one scroll (hero, description, comments).
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
      // Toolbar: back.
      Row(
        Modifier.fillMaxWidth().height(56.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        IconButton(onClick = onBack) {
          Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.cd_back),
            tint = colors.textPrimary,
          )
        }
      }

      // Post header: [round avatar] [login] [⋯ on the right].
      Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The avatar and the login text both call onUserClick with the same login. clip comes
        // before clickable so the ripple stays inside the circle.
        Box(
          Modifier.padding(start = 8.dp).clip(CircleShape)
            .clickable { onUserClick(state.userLogin) },
        ) {
          GradientAvatar(state.avatarUrl, AvatarSize.md)
        }
        // weight(1f) gives the login all width the avatar and menu button leave, so the button
        // stays at the right edge and a long login is cut with an ellipsis on one line.
        Text(
          text = state.userLogin,
          modifier = Modifier.weight(1f).padding(start = 12.dp, end = 12.dp)
            .clickable { onUserClick(state.userLogin) },
          color = colors.textPrimary,
          fontSize = 16.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // The Box anchors the ⋯ popover
        Box {
          // The button only sets the flag. PostMenu clears it through onDismiss, which every menu
          // item calls before its own action.
          IconButton(onClick = { menuExpanded = true }, modifier = Modifier.padding(end = 10.dp).size(42.dp)) {
            Icon(
              Icons.Default.MoreVert,
              stringResource(R.string.cd_post_menu),
              tint = colors.textPrimary,
            )
          }
          // PostMenu sits in the same Box as the button, so the popover anchors to the button and
          // not to the whole header row.
          PostMenu(
            expanded = menuExpanded,
            state = state,
            onDismiss = { menuExpanded = false },
            onOpenInBrowser = onOpenInBrowser,
            onSave = onSave,
            onUnsave = onUnsave,
            onArchive = onArchive,
            onUnarchive = onUnarchive,
            onDelete = onDelete,
            onReport = onReport,
            onEdit = onEdit,
          )
        }
      }

      // Hero image; a double tap calls onDoubleTapImage.
      ZoomablePostImage(
        fullUrl = state.photoUrl,
        mediumUrl = state.mediumPhotoUrl,
        smallUrl = state.smallPhotoUrl,
        width = state.postWidth,
        height = state.postHeight,
        onDoubleTap = onDoubleTapImage,
        modifier = Modifier.padding(top = 8.dp),
      )

      // The caller's userReaction is passed as the selected value, and the chosen emoji is
      // forwarded unchanged to onReact.
      ReactionsBar(
        reactions = state.topReactions,
        selected = state.userReaction,
        onReact = onReact,
        modifier = Modifier.fillMaxWidth().padding(8.dp),
      )

      // Below the reactions: the date (left, tertiary), and on the right an eye
      // icon and the view count.
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // publishedAt is shown exactly as the state holds it; only comment dates go through
        // formatRelativeDate.
        Text(
          text = state.publishedAt,
          color = colors.textTertiary,
          fontSize = 11.sp,
        )
        // The weighted spacer takes all free width, pushing the eye icon and the count to the
        // right edge.
        Spacer(Modifier.weight(1f))
        Icon(
          Icons.Outlined.Visibility,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
          tint = colors.textTertiary,
        )
        Spacer(Modifier.width(4.dp))
        Text(
          text = state.viewCount,
          color = colors.textTertiary,
          fontSize = 11.sp,
        )
      }

      // Description / inline editing (owner only).
      if (state.isOwner && isEditingDescription) {
        // The editor needs both flags. If isEditingDescription is true for a non-owner, the else
        // branch runs and the description stays read-only.
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
          Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
              .background(colors.backgroundSecondary)
              .border(1.dp, colors.divider, RoundedCornerShape(12.dp))
              .padding(12.dp),
          ) {
            // The field shows editText and reports every keystroke to onEditTextChange, so the
            // caller must pass the new text back or typing has no visible effect.
            BasicTextField(
              value = editText,
              onValueChange = onEditTextChange,
              modifier = Modifier.fillMaxWidth(),
              textStyle = TextStyle(color = colors.textPrimary, fontSize = 16.sp),
              minLines = 3,
              cursorBrush = SolidColor(colors.accentPrimary),
            )
          }
          Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Cancel and Save only call their callbacks. Leaving edit mode depends on the caller
            // setting isEditingDescription to false.
            Text(
              stringResource(R.string.common_cancel),
              modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onCancelEdit)
                .padding(horizontal = 16.dp, vertical = 10.dp),
              color = colors.textSecondary,
              fontSize = 14.sp,
            )
            Spacer(Modifier.width(8.dp))
            Text(
              stringResource(R.string.common_save),
              modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(colors.accentPrimary)
                .clickable(onClick = onSaveDescription).padding(horizontal = 20.dp, vertical = 10.dp),
              color = colors.textOnAccent,
              fontSize = 14.sp,
              fontWeight = FontWeight.Medium,
            )
          }
        }
      } else if (state.description.text.isNotEmpty()) {
        // The read-only description appears only when its text is non-empty, so a post without a
        // description leaves no empty gap.
        Text(
          text = state.description,
          modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
          color = colors.textPrimary,
          fontSize = 16.sp,
        )
      }

      // This works as a divider. The 16dp top padding is applied first and stays transparent, then
      // height(1.dp) fixes the inner size, and background paints only that 1dp line.
      Spacer(Modifier.padding(top = 16.dp).fillMaxWidth().height(1.dp).background(colors.divider))

      Text(
        text = stringResource(R.string.post_comments_title),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
        color = colors.textPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
      )

      // Comment input.
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(24.dp))
          .background(colors.backgroundSecondary)
          .border(1.dp, colors.divider, RoundedCornerShape(24.dp))
          .padding(8.dp),
        verticalAlignment = Alignment.Bottom,
      ) {
        // The Box stacks the hint under the text field. The hint appears only while the input is
        // empty and disappears with the first character.
        Box(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp)) {
          if (commentInput.text.isEmpty()) {
            Text(stringResource(R.string.post_add_comment_hint), color = colors.textTertiary, fontSize = 14.sp)
          }
          // A TextFieldValue carries cursor and selection along with the text, so the caller can
          // replace both together. maxLines = 4 caps how far the field grows.
          BasicTextField(
            value = commentInput,
            onValueChange = onCommentInputChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
            maxLines = 4,
            cursorBrush = SolidColor(colors.accentPrimary),
          )
        }
        // The send button is always clickable. Any check for empty input is left to onSendComment.
        Box(
          modifier = Modifier.padding(start = 8.dp).size(40.dp).clip(CircleShape)
            .background(colors.accentPrimary).clickable(onClick = onSendComment),
          contentAlignment = Alignment.Center,
        ) {
          Icon(
            Icons.AutoMirrored.Filled.Send,
            stringResource(R.string.cd_send_comment),
            modifier = Modifier.size(20.dp),
            tint = colors.textOnAccent,
          )
        }
      }

      Spacer(Modifier.height(8.dp))
      // Every comment is composed at once inside the scrolling column, not lazily. A row's menu
      // opens when its commentId equals the target's, so matching is by id, not by object
      // identity. canDeleteComment is evaluated for each row on each recomposition.
      comments.forEach { comment ->
        CommentRow(
          comment = comment,
          menuExpanded = commentMenuTarget?.commentId == comment.commentId,
          canDelete = canDeleteComment(comment),
          onUserClick = onUserClick,
          onReplyClick = onReplyClick,
          onLongClick = onCommentLongClick,
          onDismissMenu = onDismissCommentMenu,
          onDelete = onCommentDelete,
        )
      }
    }
  }
}

/**
 * Draws one comment and its context menu. The menu never opens on its own: a long press on the
 * text reports the comment through onLongClick, and the row opens only when the caller sets
 * menuExpanded through the target it passes in.
 */
@Composable
private fun CommentRow(
  comment: Comment,
  menuExpanded: Boolean,
  canDelete: Boolean,
  onUserClick: (String) -> Unit,
  onReplyClick: (String) -> Unit,
  onLongClick: (Comment) -> Unit,
  onDismissMenu: () -> Unit,
  onDelete: (Comment) -> Unit,
) {
  val colors = GalveTorTheme.colors
  // setClipEntry is a suspend call, so the copy action runs it in a scope tied to this row's
  // composition.
  val clipboard = LocalClipboard.current
  val scope = rememberCoroutineScope()
  // trackPressOffset writes this holder and pressDpOffset reads it, which links the last touch
  // position to where the menu appears.
  val pressOffset = rememberPressOffset()
  // The Box lets the context menu be placed relative to the whole row.
  Box {
    Row(
      // Stores every touch point in the row's coordinates, so the menu opens at the finger.
      modifier = Modifier.fillMaxWidth().trackPressOffset(pressOffset)
        .padding(horizontal = 12.dp, vertical = 8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      Box(Modifier.clip(CircleShape).clickable { onUserClick(comment.userLogin) }) {
        GradientAvatar(comment.mediumPhotoUrl, AvatarSize.sm, ring = false)
      }
      Column(Modifier.weight(1f).padding(start = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            text = comment.displayName,
            modifier = Modifier.weight(1f).clickable { onUserClick(comment.userLogin) },
            color = colors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          // The label is recomputed on each recomposition against the current time, so it only
          // refreshes when the row recomposes.
          Text(
            text = formatRelativeDate(LocalContext.current, comment.publishedAt),
            modifier = Modifier.padding(start = 8.dp),
            color = colors.textTertiary,
            fontSize = 11.sp,
          )
        }
        Text(
          text = comment.text,
          // The long press sits on the text alone: the name's and Reply's clickables take presses
          // on themselves.
          modifier = Modifier.padding(top = 4.dp).pointerInput(comment.commentId) {
            // The pointerInput key is commentId, so the gesture detector restarts when this row
            // starts showing a different comment.
            detectTapGestures(onLongPress = { onLongClick(comment) })
          },
          color = colors.textPrimary,
          fontSize = 14.sp,
          lineHeight = 18.sp,
        )
        Text(
          text = stringResource(R.string.post_reply),
          modifier = Modifier.padding(top = 6.dp)
            .clickable { onReplyClick(comment.userLogin) }
            .padding(4.dp),
          color = colors.accentPrimary,
          fontSize = 12.sp,
        )
      }
    }

    // Comment context menu on long press.
    MmContextMenu(
      expanded = menuExpanded,
      onDismiss = onDismissMenu,
      offset = pressDpOffset(pressOffset),
    ) {
      // Reply closes the menu first, then reports the comment author's login to onReplyClick.
      MmContextMenuItem(
        label = stringResource(R.string.post_reply),
        icon = Icons.AutoMirrored.Filled.Reply,
        onClick = {
          onDismissMenu()
          onReplyClick(comment.userLogin)
        },
      )
      // Copy starts the clipboard write in a coroutine and closes the menu right away, without
      // waiting for the write. The ClipData label is null and the content is the comment's plain
      // text.
      MmContextMenuItem(
        label = stringResource(R.string.chat_copy),
        icon = Icons.Default.ContentCopy,
        onClick = {
          scope.launch { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(null, comment.text))) }
          onDismissMenu()
        },
      )
      // The Delete item appears only when canDeleteComment allowed it. Unlike Reply and Copy it
      // does not call onDismissMenu, so closing the menu is left to whatever handles onDelete.
      if (canDelete) {
        MmContextMenuItem(
          label = stringResource(R.string.common_delete),
          icon = Icons.Outlined.DeleteOutline,
          destructive = true,
          onClick = { onDelete(comment) },
        )
      }
    }
  }
}

/** Three-dot menu: open in browser / report / save / edit / archive / delete. */
@Composable
private fun PostMenu(
  expanded: Boolean,
  state: PostDetailState,
  onDismiss: () -> Unit,
  onOpenInBrowser: () -> Unit,
  onSave: () -> Unit,
  onUnsave: () -> Unit,
  onArchive: () -> Unit,
  onUnarchive: () -> Unit,
  onDelete: () -> Unit,
  onReport: () -> Unit,
  onEdit: () -> Unit,
) {
  // No offset is given, so the menu opens at the anchor Box around the three-dot button. Trace: an
  // owner viewing an unsaved, unarchived post sees open, save, edit, archive and delete (five
  // items); a non-owner sees open, report and save or unsave (three items).
  MmContextMenu(expanded = expanded, onDismiss = onDismiss) {
    MmContextMenuItem(
      label = stringResource(R.string.post_menu_open_browser),
      icon = Icons.AutoMirrored.Outlined.OpenInNew,
      onClick = {
        onDismiss()
        onOpenInBrowser()
      },
    )
    // Report: other users' posts only.
    if (!state.isOwner) {
      MmContextMenuItem(
        label = stringResource(R.string.post_menu_report),
        icon = Icons.Outlined.Flag,
        onClick = {
          onDismiss()
          onReport()
        },
      )
    }
    // Exactly one of Save or Unsave is shown, chosen by isSaved. Its icon switches from an
    // outlined to a filled bookmark.
    if (!state.isSaved) {
      MmContextMenuItem(
        label = stringResource(R.string.post_menu_save),
        icon = Icons.Outlined.BookmarkBorder,
        onClick = {
          onDismiss()
          onSave()
        },
      )
    } else {
      MmContextMenuItem(
        label = stringResource(R.string.post_menu_unsave),
        icon = Icons.Filled.Bookmark,
        onClick = {
          onDismiss()
          onUnsave()
        },
      )
    }
    // Edit, the archive toggle and Delete are owner-only and appear together. Report above is
    // their exact complement.
    if (state.isOwner) {
      MmContextMenuItem(
        label = stringResource(R.string.post_menu_edit),
        icon = Icons.Outlined.Edit,
        onClick = {
          onDismiss()
          onEdit()
        },
      )
      // Exactly one of Archive or Unarchive is shown, chosen by isArchived.
      if (!state.isArchived) {
        MmContextMenuItem(
          label = stringResource(R.string.post_menu_archive),
          icon = Icons.Outlined.Inventory2,
          onClick = {
            onDismiss()
            onArchive()
          },
        )
      } else {
        MmContextMenuItem(
          label = stringResource(R.string.post_menu_unarchive),
          icon = Icons.Outlined.Unarchive,
          onClick = {
            onDismiss()
            onUnarchive()
          },
        )
      }
      MmContextMenuItem(
        label = stringResource(R.string.common_delete),
        icon = Icons.Outlined.DeleteOutline,
        destructive = true,
        onClick = {
          onDismiss()
          onDelete()
        },
      )
    }
  }
}

/**
 * Buckets the age of a timestamp. Trace: 5400 s gives diff / 60 = 90, not under 60, then diff /
 * 3600 = 1 → "hours ago" with 1. 90000 s gives 25 hours → days bucket with 1. 700000 s is 8 days →
 * the absolute dd.MM.yyyy date, formatted in the device's default time zone.
 */
private fun formatRelativeDate(
  context: Context,
  dateString: String,
): String =
  try {
    // Reads the server timestamp as UTC, whole seconds only (read as milliseconds, the seven-digit
    // fraction would shift the time). Any parse failure or other exception ends in the "recently"
    // string instead of throwing during composition.
    val input =
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    // parse(String) reads only as much of the text as the pattern needs and ignores what follows,
    // such as a fraction or a zone suffix. A prefix that does not match throws ParseException,
    // which the catch below handles.
    val date = input.parse(dateString)
    // parse's result is treated as nullable, so a null date also falls back to the "recently"
    // string.
    if (date == null) {
      context.getString(R.string.date_recently)
    } else {
      // Milliseconds are divided into whole seconds, truncated toward zero. A timestamp in the
      // future gives a negative diff, which is under 60 and shows as "just now".
      val diff = (Date().time - date.time) / 1000
      when {
        // Each bucket tests the unit quotient against the next unit's size: under 60 minutes,
        // under 24 hours, under 7 days. The same quotient is the number passed to the format
        // string.
        diff < 60 -> context.getString(R.string.date_just_now)
        diff / 60 < 60 -> context.getString(R.string.date_minutes_ago_fmt, diff / 60)
        diff / 3600 < 24 -> context.getString(R.string.date_hours_ago_fmt, diff / 3600)
        diff / 86400 < 7 -> context.getString(R.string.date_days_ago_fmt, diff / 86400)
        else -> SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date)
      }
    }
  } catch (e: Exception) {
    // The catch covers any exception in the try, including a format string that fails, not only
    // parse errors.
    context.getString(R.string.date_recently)
  }
