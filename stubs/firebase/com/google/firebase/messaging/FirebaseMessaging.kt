// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: there is no push service here, so the token task fails.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

/**
 * Unlike the library, every token request fails, even on a device where push works.
 */
class FirebaseMessaging private constructor() {
    /** Fails as FCM does when no push service is available. */
    val token: Task<String>
        get() = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
