package com.galvetor.android.core.messaging.realtime

/**
 * Log tag for this client.
 */
private const val TAG = "SignalRClient"

/**
 * Fixed hub address that stays put when the API node switches.
 */
private const val HUB_URL = "https://api.chatservice.example/hub/private-messaging"
