package com.galvetor.android.feature.menu.appsettings

/** The four cache size rows; each shows "—" until sizes are loaded. */
data class CacheRows(
    val images: String = "—",
    val videos: String = "—",
    val audio: String = "—",
    val total: String = "—",
)
