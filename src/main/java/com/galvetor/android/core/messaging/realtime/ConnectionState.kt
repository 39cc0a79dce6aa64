package com.galvetor.android.core.messaging.realtime

/** Hub connection state; Connected only after the key exchange. */
enum class ConnectionState { Connecting, Connected, Disconnected }
