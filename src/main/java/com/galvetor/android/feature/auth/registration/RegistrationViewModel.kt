package com.galvetor.android.feature.auth.registration

/**
 * Debounce window in milliseconds, private so only this file can use it.
 */
private const val CHECK_DEBOUNCE_MS = 400L
