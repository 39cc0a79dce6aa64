/*
 * Selects whether a user list shows a profile's followers or followings.
 */
package com.galvetor.android.feature.profile.components

internal enum class UserListKind { Followers, Followings }
