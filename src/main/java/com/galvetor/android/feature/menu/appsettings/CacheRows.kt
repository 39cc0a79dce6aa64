package com.galvetor.android.feature.menu.appsettings

/** 캐시 용량 4 행 — "—" 초기값. */
data class CacheRows(
    val images: String = "—",
    val videos: String = "—",
    val audio: String = "—",
    val total: String = "—",
)
