package com.galvetor.android.feature.auth.start

/**
 * Offline indicator shown in the start screen.
 */
data class StartUiState(
    val offline: Boolean = false,
)
