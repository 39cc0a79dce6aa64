/*
 * Holds byte sizes and entry counts per media kind; counts default to zero.
 */
package com.galvetor.android.core.data.cache

data class CacheSizeInfo(
    val totalSize: Long,
    val imageSize: Long,
    val videoSize: Long,
    val audioSize: Long,
    val imageCount: Int = 0,
    val videoCount: Int = 0,
    val audioCount: Int = 0
)
