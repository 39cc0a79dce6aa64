package com.galvetor.android.feature.profile.settings

/**
 * Private top-level, so visible only in this file and free to reuse the name TAG elsewhere.
 */
private const val TAG = "ProfileSettings"
