package com.galvetor.android.core.data.cache

import android.content.Context
import android.util.Log
import coil.Coil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediaCacheManager(private val context: Context) {
    private val TAG = "MediaCacheManager"
    companion object {
        const val DISK_CACHE_DIR_NAME = "image_cache"
    }

    private fun diskCacheDir(): File? {
        // Coil's disk cache directory is an Okio Path; bridge to java.io.File.
        val path = Coil.imageLoader(context).diskCache?.directory
        return path?.toFile()
    }

    suspend fun getCacheSize(): CacheSizeInfo = withContext(Dispatchers.IO) {
        // Coil doesn't expose a per-type breakdown, so everything is reported
        // under imageSize and video/audio stay zero.
        val coilSize = Coil.imageLoader(context).diskCache?.size ?: 0L
        val coilEntries = countCacheEntries(diskCacheDir())

        CacheSizeInfo(
            totalSize = coilSize,
            imageSize = coilSize,
            videoSize = 0L,
            audioSize = 0L,
            imageCount = coilEntries
        )
    }

    suspend fun clearAllCache(): Int = withContext(Dispatchers.IO) {
        // Route through Coil's own clear() instead of deleting files directly.
        try {
            // If the disk clear throws, the memory cache is not cleared; errors are logged, never
            // rethrown.
            Coil.imageLoader(context).diskCache?.clear()
            Coil.imageLoader(context).memoryCache?.clear()
            Log.d(TAG, "Cleared Coil image cache (disk + memory)")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing image cache", e)
        }
    }

    // Counts the disk cache's data files (names ending in ".0").
    private fun countCacheEntries(dir: File?): Int {
        if (dir == null || !dir.isDirectory) return 0
        // listFiles() returns null on an I/O error, which counts as 0.
        return dir.listFiles()?.count { it.isFile && it.name.endsWith(".0") } ?: 0
    }
}
