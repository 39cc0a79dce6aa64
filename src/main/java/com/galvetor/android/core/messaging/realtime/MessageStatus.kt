package com.galvetor.android.core.messaging.realtime

/** Delivery state of an own message. */
enum class MessageStatus { Pending, Sent, Failed }
