package com.galvetor.android.feature.auth.start

/** Delay between retries when the server/network is unreachable. */
private const val OFFLINE_RETRY_DELAY_MS = 2_000L
