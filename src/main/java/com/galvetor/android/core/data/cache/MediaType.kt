/*
 * Lists media kinds, each paired with a directory name string.
 */
package com.galvetor.android.core.data.cache

enum class MediaType(val directoryName: String) {
    IMAGE("images"),
    VIDEO("videos"),
    AUDIO("audio")
}
