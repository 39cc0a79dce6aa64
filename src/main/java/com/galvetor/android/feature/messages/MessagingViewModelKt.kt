package com.galvetor.android.feature.messages

/**
 * Milliseconds; 500 is half a second.
 */
private const val FRESH_CONNECT_DELAY_MS: Long = 500

/**
 * Log tag for this package.
 */
private const val TAG = "MessagingVM"
