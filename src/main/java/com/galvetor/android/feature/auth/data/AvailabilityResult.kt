/*
 * Pairs an availability flag with an optional explanatory message.
 */
package com.galvetor.android.feature.auth.data

data class AvailabilityResult(
    val available: Boolean,
    val message: String?,
)
