/*
 * Closed set of one-off outcomes the recommendations screen reports, one carrying its own display
 * text.
 */
package com.galvetor.android.feature.search.recommendations

sealed interface RecommendationsEvent {
    data object LoginRequired : RecommendationsEvent
    data object Empty : RecommendationsEvent
    data object LoadError : RecommendationsEvent
    data class ServerError(val text: String) : RecommendationsEvent
}
