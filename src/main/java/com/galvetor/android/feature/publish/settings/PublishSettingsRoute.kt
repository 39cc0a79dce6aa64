/*
 * Hosts the publish settings screen. It builds the view model from the app container and the
 * incoming photo URI, and passes view-model state into PublishSettingsScreen. User actions go back
 * through lambdas to the view model or AppActions. A collector that lives as long as the
 * composition turns view-model events into toasts or navigation.
 */
package com.galvetor.android.feature.publish.settings

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.navigation.AppActions

@Composable
fun PublishSettingsRoute(photoUri: String?, actions: AppActions) {
    val context = LocalContext.current
    // This cast throws if the application class is not GalveTorApplication.
    val app = context.applicationContext as GalveTorApplication
    // The initializer runs only when no instance exists yet for this owner, so a later photoUri
    // does not reach an existing view model.
    val viewModel: PublishSettingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                PublishSettingsViewModel(app, photoUri, app.container.sessionManager)
            }
        },
    )
    // State is collected only while the lifecycle is at least STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // This is recomputed only when photoUri changes, and a null URI stays null.
    val photoUriValue = remember(photoUri) { photoUri?.let { Uri.parse(it).toString() } }

    // The Unit key starts this collector once per entry into composition, and leaving composition
    // cancels it.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is PublishEvent.Toast -> Toast.makeText(
                    context,
                    event.text,
                    if (event.long) {
                        Toast.LENGTH_LONG
                    } else {
                        Toast.LENGTH_SHORT
                    },
                ).show()
                PublishEvent.GoToProfileReset -> actions.goToProfileReset()
            }
        }
    }

    // The screen gets plain values and callbacks, with no reference to the view model.
    PublishSettingsScreen(
        photoUri = photoUriValue,
        description = state.description,
        onDescriptionChange = { viewModel.onDescriptionChange(it) },
        publishEnabled = state.publishEnabled,
        uploadDialog = state.uploadDialog,
        onBack = { actions.back() },
        onPublish = { viewModel.publishPost() },
        onCancelUpload = { viewModel.cancelUpload() },
    )
}
