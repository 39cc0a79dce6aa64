/*
 * Loads the signed-in user's notifications and turns each raw JSON object into a NotificationUi
 * for the list screen. load reads credentials from the session, fetches in viewModelScope,
 * publishes the parsed list through the notifications StateFlow, then asks the repository to mark
 * everything read. parseNotification switches on notifications_type and builds localized text from
 * string resources, dropping entries it cannot show.
 */
package com.galvetor.android.feature.notifications.list

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.galvetor.android.R
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import com.galvetor.android.feature.notifications.data.NotificationsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NotificationsViewModel(
    app: Application,
    private val repo: NotificationsRepository,
    private val session: SessionManager,
) : AndroidViewModel(app) {

    /**
     * Starts empty, so no rows appear before the first successful load; each success replaces the
     * whole list.
     */
    private val _notifications = MutableStateFlow<List<NotificationUi>>(emptyList())
    val notifications: StateFlow<List<NotificationUi>> = _notifications.asStateFlow()

    fun load() {
        // A missing login or token returns before any request, leaving the current list as it is.
        val login = session.getLogin() ?: return
        val authToken = session.getAuthToken() ?: return
        viewModelScope.launch {
            // An Error result leaves the previous list shown and skips markAllAsRead.
            when (val result = repo.getNotifications(login, authToken, 100)) {
                is ApiResult.Success -> {
                    // A Success with null data ends the coroutine here, so the list is unchanged
                    // and nothing is marked read.
                    val list = result.data ?: return@launch
                    // runCatching turns any exception while parsing one entry, such as asString on
                    // a non-primitive, into null, and mapNotNull drops it with the entries
                    // parseNotification rejects, so one bad item doesn't empty the list.
                    _notifications.value = list.mapNotNull { runCatching { parseNotification(it) }.getOrNull() }
                    // Runs only after the list is published, and its result is ignored, so a
                    // failure here doesn't change what is displayed.
                    repo.markAllAsRead(login, authToken)
                }
                is ApiResult.Error -> Unit
            }
        }
    }

    /**
     * Returns null for a missing notifications_type, an unknown type, or a user-based type without
     * a related_user object.
     */
    private fun parseNotification(n: JsonObject): NotificationUi? {
        val app = getApplication<Application>()
        val type = n.get("notifications_type")?.asString ?: return null
        val relatedUser = n.get("related_user")
        val relatedPost = n.get("related_post")
        // A missing or JSON-null message becomes an empty string, so the format strings always get
        // a non-null argument.
        val message = n.get("message")?.let { if (it.isJsonNull) null else it.asString } ?: ""
        val relatedPostId = n.get("related_post_id")?.let {
            if (it.isJsonNull) null else it.asInt
        }
        val thumbUrl = relatedPost?.takeIf { it.isJsonObject }?.asJsonObject?.get("photo_url")
            ?.let { if (it.isJsonNull) null else it.asString }
        // Post link is only kept when both the id and the thumbnail are present
        val relatedImageId: Int? = relatedPostId?.takeIf { thumbUrl != null }
        // For example, related_post_id 42 with no photo_url leaves both fields null.
        val relatedImageThumbUrl: String? = thumbUrl?.takeIf { relatedPostId != null }

        // Yields null when the element is absent or not an object, the key is missing, or its
        // value is JSON null.
        fun fromUser(u: JsonElement?, key: String) =
            u?.takeIf { it.isJsonObject }?.asJsonObject?.get(key)?.let { if (it.isJsonNull) null else it.asString }

        return when (type) {
            "System" -> NotificationUi(
                imageUrl = null,
                title = "System Notification",
                profileLogin = null,
                text = message,
            )
            "NewComment" -> {
                // This guard also appears in NewCommentReply, NewSubscription and Reaction;
                // AdminAlert skips it.
                if (relatedUser == null || !relatedUser.isJsonObject) return null
                val login = fromUser(relatedUser, "login")
                val avatar = fromUser(relatedUser, "medium_avatar_url")
                val text = when (login) {
                    null -> app.getString(R.string.notif_comment_anon_fmt, message)
                    else -> app.getString(R.string.notif_comment_named_fmt, login, message)
                }
                NotificationUi(
                    imageUrl = avatar,
                    title = login,
                    profileLogin = login,
                    text = text,
                    relatedImageId = relatedImageId,
                    relatedImageThumbUrl = relatedImageThumbUrl,
                )
            }
            "NewCommentReply" -> {
                if (relatedUser == null || !relatedUser.isJsonObject) return null
                val avatar = fromUser(relatedUser, "medium_avatar_url")
                val login = fromUser(relatedUser, "login")
                val text = when (login) {
                    null -> app.getString(R.string.notif_reply_anon_fmt, message)
                    else -> app.getString(R.string.notif_reply_named_fmt, login, message)
                }
                NotificationUi(
                    imageUrl = avatar,
                    title = login,
                    profileLogin = login,
                    text = text,
                    relatedImageId = relatedImageId,
                    relatedImageThumbUrl = relatedImageThumbUrl,
                )
            }
            "NewSubscription" -> {
                if (relatedUser == null || !relatedUser.isJsonObject) return null
                val login = fromUser(relatedUser, "login")
                val avatar = fromUser(relatedUser, "medium_avatar_url")
                val text = when (login) {
                    null -> app.getString(R.string.notif_subscription_anon)
                    else -> app.getString(R.string.notif_subscription_named_fmt, login)
                }
                // Subscription rows carry no post link even when related_post_id is present.
                NotificationUi(imageUrl = avatar, title = login, profileLogin = login, text = text)
            }
            "Reaction" -> {
                if (relatedUser == null || !relatedUser.isJsonObject) return null
                val login = fromUser(relatedUser, "login")
                val avatar = fromUser(relatedUser, "medium_avatar_url")
                // An empty message becomes a null reaction code.
                val commentText = message.takeIf { it.isNotEmpty() }
                val text = when (login) {
                    null -> app.getString(R.string.notif_reaction_anon)
                    else -> app.getString(R.string.notif_reaction_named_fmt, login)
                }
                // The reaction line needs both a login and a non-empty message.
                NotificationUi(
                    imageUrl = avatar,
                    title = login,
                    profileLogin = login,
                    text = text,
                    showsReaction = login != null && commentText != null,
                    reactionCode = commentText,
                    reactionLogin = login,
                    relatedImageId = relatedImageId,
                    relatedImageThumbUrl = relatedImageThumbUrl,
                )
            }
            "AdminAlert" -> {
                // With no usable related_user, fromUser returns null, so the title falls back to
                // Admin Alert.
                val login = fromUser(relatedUser, "login")
                NotificationUi(
                    imageUrl = fromUser(relatedUser, "medium_avatar_url"),
                    title = login ?: "Admin Alert",
                    profileLogin = login,
                    text = message,
                    relatedImageId = relatedImageId,
                    relatedImageThumbUrl = relatedImageThumbUrl,
                )
            }
            else -> null
        }
    }
}
