/*
 * Builds the app's shared dependencies from one application context: a single ApiHelper is fetched
 * when the container is created, and each repository is created on first access from that helper's
 * sendRequest. Because every repository gets the same bound method reference, all their requests
 * go through one ApiHelper instance.
 */
package com.galvetor.android.core.di

import android.content.Context
import com.galvetor.android.core.data.session.SessionManager
import com.galvetor.android.data.ApiHelper
import com.galvetor.android.feature.auth.data.AuthRepository
import com.galvetor.android.feature.feed.data.FeedRepository
import com.galvetor.android.feature.menu.data.MenuRepository
import com.galvetor.android.feature.notifications.data.NotificationsRepository
import com.galvetor.android.feature.post.data.PostRepository
import com.galvetor.android.feature.profile.data.ProfileRepository
import com.galvetor.android.feature.search.data.SearchRepository

class AppContainer(context: Context) {
    /**
     * Holding the application context rather than the passed one keeps the container from holding
     * on to an activity's context after it is destroyed.
     */
    private val appContext = context.applicationContext

    /**
     * Fetched eagerly at construction, unlike the lazy members below.
     */
    private val apiHelper = ApiHelper.getInstance(appContext)

    /**
     * The default lazy mode synchronizes first access, so each member is built once and then
     * reused.
     */
    val sessionManager by lazy {
        SessionManager(appContext)
    }

    val authRepository by lazy {
        // Of the repositories here, only this one is not given the context.
        AuthRepository(apiHelper::sendRequest)
    }


    val menuRepository by lazy {
        MenuRepository(appContext, apiHelper::sendRequest)
    }

    val profileRepository by lazy {
        ProfileRepository(appContext, apiHelper::sendRequest)
    }

    val postRepository by lazy {
        PostRepository(appContext, apiHelper::sendRequest)
    }

    val notificationsRepository by lazy {
        NotificationsRepository(appContext, apiHelper::sendRequest)
    }

    val feedRepository by lazy {
        FeedRepository(appContext, apiHelper::sendRequest)
    }

    val searchRepository by lazy {
        SearchRepository(appContext, apiHelper::sendRequest)
    }
}
