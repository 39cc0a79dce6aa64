/*
 * Wires the profile settings screen to its view model: it builds the view model from the
 * application's container, loads the settings once, and passes the collected state and the view
 * model's handlers to ProfileSettingsScreen. Avatar picks come back from the system content picker
 * and go to onAvatarSelected. One-shot events from the view model become toasts or navigation
 * calls on AppActions.
 */
package com.galvetor.android.feature.profile.settings

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.navigation.AppActions

@Composable
fun ProfileSettingsRoute(
    actions: AppActions,
) {
    val context = LocalContext.current
    // This cast throws ClassCastException unless the manifest's application class is
    // GalveTorApplication.
    val application = context.applicationContext as GalveTorApplication
    // The initializer runs only when the current ViewModelStoreOwner has no instance yet, so later
    // recompositions reuse the existing view model and its state.
    val viewModel: ProfileSettingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                ProfileSettingsViewModel(
                    app = application,
                    repo = application.container.profileRepository,
                    session = application.container.sessionManager,
                )
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, so the screen keeps the last value
    // it received until it is visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // GetContent yields null when the user backs out of the picker, so only a real selection
    // reaches the view model.
    val avatarPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri != null) {
            viewModel.onAvatarSelected(uri)
        }
    }

    // The Unit key makes this run once each time the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadProfileSettings()
    }
    // This is a separate effect because collect suspends for as long as the flow is active, so any
    // code placed after it here would never run.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is ProfileSettingsEvent.Toast -> {
                    Toast.makeText(
                        context,
                        event.text,
                        if (event.long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT,
                    ).show()
                }

                ProfileSettingsEvent.Back -> actions.back()
                ProfileSettingsEvent.GoToProfileReset -> actions.goToProfileReset()
            }
        }
    }

    ProfileSettingsScreen(
        avatarModel = state.avatarModel,
        displayName = state.displayName,
        onDisplayNameChange = viewModel::onDisplayNameChange,
        profession = state.profession,
        onProfessionChange = viewModel::onProfessionChange,
        description = state.description,
        onDescriptionChange = viewModel::onDescriptionChange,
        loading = state.isLoading,
        saveEnabled = state.isEnabled,
        onAvatarClick = { avatarPickerLauncher.launch("image/*") },
        onSave = viewModel::saveProfileSettings,
        onBack = { actions.back() },
        uploadDialogVisible = state.isUploading,
        uploadProgress = state.progress,
        uploadDialogTitle = state.statusText,
        uploadCancelEnabled = state.uploadCancelEnabled,
        onCancelUpload = viewModel::cancelUpload,
    )
}
