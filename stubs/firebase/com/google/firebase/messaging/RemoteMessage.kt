// Stand-in for Firebase Cloud Messaging's RemoteMessage: a data map plus an optional notification title/body.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, title: String? = null, body: String? = null) {
    val notification: Notification? = if (title != null || body != null) Notification(title, body) else null

    /**
     * The library's Notification carries more fields than title and body.
     */
    class Notification(val title: String?, val body: String?)
}
