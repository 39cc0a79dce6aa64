/*
 * Handles push-messaging token rotation and incoming messages. A new token is stored in a private
 * preference file, then uploaded on a background IO scope with the login, auth token, device
 * maker, model and app version, but only if the session is active and holds both login and auth
 * token. A successful upload records the send time. The companion helpers share that preference
 * file, so other code can read the saved token or use the send time to check the ten-minute
 * throttle. Incoming messages with any data, title or body go to NotificationWorkerManager on the
 * same scope.
 */
package com.galvetor.android.core.messaging.push

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.core.network.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class GalveTorFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed upload or notification job from cancelling the others
     * launched here.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        private const val TAG = "FCMService"
        private const val PREFS_NAME = "fcm_prefs"
        const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_TOKEN_SENT_AT = "fcm_token_sent_at"
        private const val TOKEN_THROTTLE_MS = 10 * 60 * 1000L // 10 minutes

        fun getSavedToken(context: Context): String? {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_FCM_TOKEN, null)
        }

        fun saveToken(context: Context, token: String) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FCM_TOKEN, token)
                .apply()
        }

        fun markTokenSent(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_TOKEN_SENT_AT, System.currentTimeMillis())
                .apply()
        }

        // With no recorded send, lastSent is 0, so the gap is the whole epoch time and this
        // returns false. Example: sent at 1,000,000 ms and checked at 1,300,000 ms gives 300,000 <
        // 600,000, so it is throttled.
        fun isTokenUpdateThrottled(context: Context): Boolean {
            val lastSent = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_TOKEN_SENT_AT, 0L)
            return System.currentTimeMillis() - lastSent < TOKEN_THROTTLE_MS
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "FCM token refreshed")
        // Saved before the session checks, so the token is kept even when no session is active.
        saveToken(applicationContext, token)
        // Re-register the new token with the server when a session is active.
        val sessionManager = SessionManager(applicationContext)
        // Any missing session value ends the method here, and the token is not uploaded.
        if (!sessionManager.isSessionActive) return
        val login = sessionManager.login ?: return
        val authToken = sessionManager.authToken ?: return
        // This assumes the app's Application class is GalveTorApplication. Any other class makes
        // the cast throw.
        val container = (applicationContext as GalveTorApplication).container
        val authRepo = container.authRepository
        serviceScope.launch {
            val result = authRepo.updatePushToken(
                login,
                authToken,
                token,
                "android",
                Build.MANUFACTURER,
                Build.MODEL,
                getAppVersion(),
            )
            if (result is ApiResult.Success) {
                Log.d(TAG, "FCM token updated on server after rotation")
                // Only a successful upload records the send time, so a failure leaves the throttle
                // state unchanged.
                markTokenSent(applicationContext)
            } else {
                Log.w(TAG, "Failed to update FCM token")
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "FCM message received: data=${message.data}")

        val data = message.data
        // Missing notification fields become empty strings, which the check below counts as
        // absent.
        val title = message.notification?.title ?: ""
        val body = message.notification?.body ?: ""

        // A message with data but no notification, or a notification without data, still goes
        // through. Only a message with no data, title or body is dropped.
        if (data.isEmpty() && title.isEmpty() && body.isEmpty()) return

        serviceScope.launch {
            NotificationWorkerManager.getInstance(applicationContext)
                .showFcmNotification(data, title, body)
        }
    }

    /**
     * Uses the flags overload from API 33 and the int overload below it, and returns "unknown"
     * when versionName is null or the lookup throws.
     */
    private fun getAppVersion(): String = try {
        val pkgInfo = if (Build.VERSION.SDK_INT >= 33) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
        pkgInfo.versionName ?: "unknown"
    } catch (_: Exception) {
        "unknown"
    }
}
