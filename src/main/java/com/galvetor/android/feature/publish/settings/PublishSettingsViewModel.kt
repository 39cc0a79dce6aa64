package com.galvetor.android.feature.publish.settings

/**
 * Private at top level, so only this file can use this tag.
 */
private const val TAG = "PublishSettings"
