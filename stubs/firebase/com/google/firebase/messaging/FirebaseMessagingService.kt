// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose callbacks the app overrides.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Unlike the library, nothing here ever calls these callbacks.
 */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
