package com.galvetor.android

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.galvetor.android.core.common.LocaleManager
import com.galvetor.android.core.data.cache.MediaCacheManager
import com.galvetor.android.core.di.AppContainer
import com.galvetor.android.core.network.ApiNodeManager

class GalveTorApplication : Application(), ImageLoaderFactory {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Runs before the container is built, so the stored language is already in effect for
        // anything the container creates.
        LocaleManager.applyStoredLanguage(this)
        ApiNodeManager.init()
        container = AppContainer(this)
    }

    /**
     * Coil ImageLoader with a memory cache capped at 25% of the app's RAM
     * and a 250 MB disk cache under cacheDir/image_cache.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .crossfade(true)
            // Cache responses regardless of the server's HTTP cache headers.
            .respectCacheHeaders(false)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve(MediaCacheManager.DISK_CACHE_DIR_NAME))
                    .maxSizeBytes(250L * 1024 * 1024)
                    .build()
            }
            .build()
    }
}
