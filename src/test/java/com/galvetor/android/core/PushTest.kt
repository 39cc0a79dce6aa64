/*
 * Tests the push service, built with Robolectric and called directly. A NewComment data message
 * must become a notification whose tap intent opens the post. A new token must be sent to the
 * server for the logged-in session.
 */
package com.galvetor.android.core

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ActivityScenario
import com.galvetor.android.AppTest
import com.galvetor.android.MainActivity
import com.galvetor.android.core.messaging.push.GalveTorFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    private fun service() = Robolectric.buildService(GalveTorFirebaseMessagingService::class.java).create().get()

    @Test
    fun newCommentPushShowsANotificationThatOpensThePost() {
        val a = newAccount()
        logIn(a)
        val post = server.store.createPost(server.store.account(a.login)!!, "Pier at dawn", null, 100, 100)
        // Granting POST_NOTIFICATIONS keeps the notification from being blocked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        service().onMessageReceived(
            RemoteMessage(mapOf("type" to "NewComment", "login" to "ann", "post_id" to "${post.id}", "comment_text" to "nice"), "New comment"),
        )
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("ann: nice", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Tapping it: MainActivity reads type/post_id and opens post?postId=<id>.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals("NewComment" to "${post.id}", tap.getStringExtra("type") to tap.getStringExtra("post_id"))
        ActivityScenario.launch<MainActivity>(tap)
        waitForText("Pier at dawn")
    }

    @Test
    fun newTokenIsPostedWhenLoggedIn() {
        val a = newAccount()
        logIn(a)
        service().onNewToken("fcm-token-1")
        // The session found by the account's token must carry the new FCM token.
        waitFor { server.store.locked { sessions[a.token]?.fcmToken } == "fcm-token-1" }
    }
}
