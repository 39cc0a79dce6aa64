/*
 * Turns incoming FCM data maps into local Android notifications for a single process-wide instance
 * obtained through getInstance. The push path is showFcmNotification: it checks the posting
 * permission, asks buildText for the title and body, and asks buildPendingIntent for the tap
 * target. It then picks a channel and priority from the same type string and posts the result. The
 * instance's id counter is the only state shared between calls, and it keys both the notification
 * and its PendingIntent. initialize must run before any push is shown, so that the channels exist
 * on API 26+.
 */
package com.galvetor.android.core.messaging.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galvetor.android.MainActivity
import com.galvetor.android.navigation.BottomTab
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages local notification display for FCM push messages.
 *
 * Handled notification types:
 * Reaction, NewComment, NewCommentReply, NewSubscription, PrivateMessage, AdminAlert, System.
 *
 * Three notification channels:
 * - "galvetor_notifications" — general (importance = DEFAULT)
 * - "private_messages"        — urgent (importance = HIGH, for PrivateMessage)
 * - "admin_alerts"            — urgent (importance = HIGH, for AdminAlert)
 */
class NotificationWorkerManager private constructor(
    private val context: Context,
) {
    /**
     * Each posted notification takes the next value (2000, then 2001, and so on), so none replaces
     * an earlier one. A new instance, for example after a process restart, begins again at 2000.
     * AtomicInteger keeps the ids distinct when several pushes are handled at once on the IO
     * dispatcher.
     */
    private val notifIdCounter = AtomicInteger(2000)

    /**
     * On API 26+ a notification posted to a channel that does not exist yet is not displayed, so
     * this has to run before showFcmNotification.
     */
    fun initialize() {
        createNotificationChannel()
        Log.d(TAG, "NotificationWorkerManager initialized (FCM mode)")
    }

    // ── Channel & Permission ──────────────────────────────────────────────

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Older devices rely on the builder priority chosen in
        // showFcmNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(NotificationManager::class.java)

            // General channel
            val general = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Уведомления о реакциях, комментариях и подписках"
                enableLights(true)
                enableVibration(true)
            }

            // Private messages channel — higher importance
            val messages = NotificationChannel(
                CHANNEL_ID_MESSAGES,
                CHANNEL_NAME_MESSAGES,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Уведомления о новых личных сообщениях"
                enableLights(true)
                enableVibration(true)
            }

            // Admin alerts channel — high importance
            val adminAlerts = NotificationChannel(
                CHANNEL_ID_ADMIN,
                CHANNEL_NAME_ADMIN,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Важные уведомления для администраторов"
                enableLights(true)
                enableVibration(true)
            }

            // Re-creating an existing channel id does not reset the importance the user has set,
            // so repeated initialize calls are harmless. If the service lookup returns null, no
            // channels are created.
            nm?.createNotificationChannels(listOf(general, messages, adminAlerts))
        }
    }

    /**
     * POST_NOTIFICATIONS became a runtime permission in API 33. Below that, posting needs no
     * grant, so the check returns true.
     */
    fun canShowNotifications(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else true

    // ── FCM Display ───────────────────────────────────────────────────────

    /**
     * Shows a notification for an FCM push message.
     *
     * - PrivateMessage  : title = "Новое сообщение", text = "sender: message_text" (or FCM body)
     * - NewComment      : body = "login: comment_text" if present, else FCM body
     * - NewCommentReply : body = "login: reply_text" if present, else FCM body
     * - System          : body = data[message] if present, else FCM body
     * - Other types     : title/body from the FCM payload
     */
    suspend fun showFcmNotification(
        data: Map<String, String>,
        fcmTitle: String?,
        fcmBody: String?,
    ): Unit = withContext(Dispatchers.IO) {
        // Returning before any work means no bitmap decode and no counter increment happen when
        // posting is not allowed.
        if (!canShowNotifications()) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted — skip")
            return@withContext
        }

        val type = data["type"]
        // An absent login becomes an empty string. It is used as the body prefix for comments and
        // as the profile target for subscriptions.
        val login = data["login"] ?: ""

        // Resolve title and body by notification type
        val (title, body) = buildText(type, login, data, fcmTitle, fcmBody)

        // The id is taken before the intent is built because it also serves as the PendingIntent
        // request code.
        val notifId = notifIdCounter.getAndIncrement()
        // A value that is not numeric becomes null: "42" gives 42, "abc" gives null.
        // buildPendingIntent then treats the push as having no post.
        val postId  = data["post_id"]?.toIntOrNull()
        // Private messages name the sender from sender_login, or from login when that key is
        // absent.
        val senderLogin = data["sender_login"] ?: login
        val userLogin   = data["user_login"] ?: ""

        val pendingIntent = buildPendingIntent(type, login, postId, notifId, senderLogin, userLogin)

        // The launcher bitmap is decoded again on every push. The result is passed straight to
        // setLargeIcon.
        val largeIcon = BitmapFactory.decodeResource(
            context.resources,
            com.galvetor.android.R.mipmap.ic_launcher
        )

        // The channel follows the type, for example "PrivateMessage" maps to private_messages. A
        // null or unknown type goes to the general channel.
        val channel = when (type) {
            TYPE_PRIVATE_MESSAGE -> CHANNEL_ID_MESSAGES
            TYPE_ADMIN_ALERT     -> CHANNEL_ID_ADMIN
            else                 -> CHANNEL_ID
        }
        // This mirrors the channel importance, so pre-26 devices rank these two types as high too.
        val priority = if (type == TYPE_PRIVATE_MESSAGE || type == TYPE_ADMIN_ALERT)
            NotificationCompat.PRIORITY_HIGH
        else
            NotificationCompat.PRIORITY_DEFAULT

        // BigTextStyle lets a long body expand past one line. Auto-cancel removes the notification
        // once it is tapped.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(com.galvetor.android.R.mipmap.ic_launcher_foreground)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(priority)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // The permission can be revoked between the check above and this call. In that case notify
        // throws SecurityException, and the push is logged and dropped.
        try {
            NotificationManagerCompat.from(context).notify(notifId, notification.build())
            Log.d(TAG, "Notification shown: type=$type title=\"$title\"")
        } catch (e: SecurityException) {
            Log.w(TAG, "SecurityException showing notification", e)
        }
    }

    /**
     * Build notification title and body from push type.
     * Falls back to the FCM title/body.
     */
    private fun buildText(
        type: String?,
        login: String,
        data: Map<String, String>,
        fallbackTitle: String?,
        fallbackBody: String?,
    ): Pair<String?, String?> {
        // Data fields override the FCM text only when non-empty. For example, with sender_login
        // "ann", an empty message_text and FCM body "hi", a private message becomes title "Новое
        // сообщение" with body "ann: hi".
        return when (type) {
            TYPE_PRIVATE_MESSAGE -> {
                val sender = data["sender_login"] ?: login
                val messageText = data["message_text"]?.takeIf { it.isNotEmpty() } ?: fallbackBody
                "Новое сообщение" to "$sender: $messageText"
            }
            TYPE_REACTION -> {
                fallbackTitle to fallbackBody
            }
            // With login "bob" and comment_text "nice", the body becomes "bob: nice" and the FCM
            // title is kept. A missing or empty comment_text leaves the FCM body.
            TYPE_NEW_COMMENT -> {
                val commentText = data["comment_text"]?.takeIf { it.isNotEmpty() }
                fallbackTitle to (
                    if (commentText != null) "$login: $commentText"
                    else fallbackBody
                )
            }
            // This follows the same rule as NewComment but reads reply_text.
            TYPE_NEW_COMMENT_REPLY -> {
                val replyText = data["reply_text"]?.takeIf { it.isNotEmpty() }
                fallbackTitle to (
                    if (replyText != null) "$login: $replyText"
                    else fallbackBody
                )
            }
            TYPE_NEW_SUBSCRIPTION -> {
                fallbackTitle to fallbackBody
            }
            TYPE_ADMIN_ALERT -> {
                fallbackTitle to fallbackBody
            }
            TYPE_SYSTEM -> {
                // System: prefer data["message"], fallback to the FCM body
                fallbackTitle to (data["message"]?.takeIf { it.isNotEmpty() } ?: fallbackBody)
            }
            else -> fallbackTitle to fallbackBody
        }
    }

    /**
     * Every branch opens MainActivity with NEW_TASK and CLEAR_TOP. NEW_TASK is needed because the
     * launch comes from outside an activity, and CLEAR_TOP reuses an existing MainActivity. The
     * extras tell it which tab or item to open.
     */
    private fun buildPendingIntent(
        type: String?,
        login: String,
        postId: Int?,
        notifId: Int,
        senderLogin: String = "",
        userLogin: String = "",
    ): PendingIntent {
        val intent = when (type) {
            // The post id is put as a string, not an int, and only when it parsed. A push whose
            // post_id is not numeric opens the wall without a post.
            TYPE_REACTION, TYPE_NEW_COMMENT, TYPE_NEW_COMMENT_REPLY -> {
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra(MainActivity.EXTRA_START_TAB_ROUTE, BottomTab.GlobalWall.route)
                    putExtra("type", type)
                    postId?.let { putExtra("post_id", it.toString()) }
                }
            }
            TYPE_ADMIN_ALERT -> {
                // A post wins over a user: post_id "7" together with user_login "eve" opens the
                // wall at post 7. Only when both are absent does the tap open the Notifications
                // tab.
                when {
                    postId != null -> {
                        Intent(context, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            putExtra(MainActivity.EXTRA_START_TAB_ROUTE, BottomTab.GlobalWall.route)
                            putExtra("type", type)
                            putExtra("post_id", postId.toString())
                        }
                    }
                    userLogin.isNotEmpty() -> {
                        Intent(context, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            putExtra(MainActivity.EXTRA_START_TAB_ROUTE, BottomTab.Profile.route)
                            putExtra(MainActivity.ARG_USER_LOGIN, userLogin)
                        }
                    }
                    else -> {
                        Intent(context, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            putExtra(MainActivity.EXTRA_START_TAB_ROUTE, BottomTab.Notifications.route)
                        }
                    }
                }
            }
            // No start tab route is set here. MainActivity is left to act on the type and
            // sender_login extras.
            TYPE_PRIVATE_MESSAGE -> {
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("type", type)
                    putExtra("sender_login", senderLogin)
                }
            }
            // The profile shown is the one named by login, which is an empty string when the push
            // carries no login.
            TYPE_NEW_SUBSCRIPTION -> {
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra(MainActivity.EXTRA_START_TAB_ROUTE, BottomTab.Profile.route)
                    putExtra(MainActivity.ARG_USER_LOGIN, login)
                }
            }
            else -> {
                // System or unknown type → Notifications screen
                Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra(MainActivity.EXTRA_START_TAB_ROUTE, BottomTab.Notifications.route)
                }
            }
        }
        // Using notifId as the request code keeps each PendingIntent distinct. With one shared
        // code and matching intents, FLAG_UPDATE_CURRENT would overwrite the extras of earlier
        // notifications. FLAG_IMMUTABLE states the mutability that API 31+ requires.
        return PendingIntent.getActivity(
            context,
            notifId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // ── Lifecycle hooks ───────────────────────────────────────────────────

    fun onUserLoggedIn() {
        Log.d(TAG, "User logged in — FCM ready")
    }

    /**
     * Like onUserLoggedIn, this only logs and changes no state.
     */
    fun onUserLoggedOut() {
        Log.d(TAG, "User logged out")
    }

    companion object {
        private const val TAG = "NotificationWorkerManager"

        /**
         * Channel ids persist in the system settings. Renaming one creates a new channel and
         * leaves the old one, with its user settings, in place.
         */
        const val CHANNEL_ID            = "galvetor_notifications"
        const val CHANNEL_NAME          = "Уведомления GalveTor"
        const val CHANNEL_ID_MESSAGES   = "private_messages"
        const val CHANNEL_NAME_MESSAGES = "Личные сообщения"
        const val CHANNEL_ID_ADMIN      = "admin_alerts"
        const val CHANNEL_NAME_ADMIN    = "Уведомления администратора"

        // Notification type constants (match the push "type" field)
        const val TYPE_REACTION           = "Reaction"
        /**
         * These values are compared by exact, case-sensitive equality with data["type"]. Any other
         * value takes the else branches: general channel, FCM text, Notifications tab.
         */
        const val TYPE_NEW_COMMENT        = "NewComment"
        const val TYPE_NEW_COMMENT_REPLY  = "NewCommentReply"
        const val TYPE_NEW_SUBSCRIPTION   = "NewSubscription"
        const val TYPE_PRIVATE_MESSAGE    = "PrivateMessage"
        const val TYPE_ADMIN_ALERT        = "AdminAlert"
        const val TYPE_SYSTEM             = "System"

        @Volatile
        private var instance: NotificationWorkerManager? = null

        fun getInstance(context: Context): NotificationWorkerManager =
            instance ?: synchronized(this) {
                instance ?: NotificationWorkerManager(
                    context.applicationContext
                ).also { instance = it }
            }
    }
}
