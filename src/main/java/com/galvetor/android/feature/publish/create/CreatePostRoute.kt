/*
 * Composable entry point for picking a photo for a new post. It builds a CreatePostViewModel bound
 * to the application, checks gallery read permission once, and loads images either right away or
 * after the system prompt grants it. The view model state is collected with lifecycle awareness
 * and passed to CreateNewPostScreen. On Next, the selected path becomes a file URI string for the
 * publish settings screen; with no selection, a toast is shown instead.
 */
package com.galvetor.android.feature.publish.create

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.R
import com.galvetor.android.navigation.AppActions

@Composable
internal fun CreatePostRoute(actions: AppActions) {
    val context = LocalContext.current
    // Assumes the application class is GalveTorApplication; any other class throws
    // ClassCastException here.
    val app = context.applicationContext as GalveTorApplication
    // The factory runs only when this owner has no CreatePostViewModel yet, so a recreated
    // composition reuses the existing instance and its loaded images.
    val vm = viewModel<CreatePostViewModel>(factory = viewModelFactory { initializer { CreatePostViewModel(app) } })
    val state by vm.state.collectAsStateWithLifecycle()
    // On denial a toast is shown and the state keeps its defaults: no images and selectedIndex -1.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.loadGalleryImages() else Toast.makeText(context, context.getString(R.string.create_gallery_permission), Toast.LENGTH_SHORT).show()
    }
    // Keyed on Unit, so the permission check runs once when the route enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // Android 13+ uses the media-specific permission instead of external storage access
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) android.Manifest.permission.READ_MEDIA_IMAGES else android.Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(context, type) == PackageManager.PERMISSION_GRANTED) vm.loadGalleryImages() else permissionLauncher.launch(type)
    }
    CreateNewPostScreen(
        images = state.images,
        selectedIndex = state.selectedIndex,
        onBack = { actions.back() },
        onNext = {
            val path = vm.selectedPath()
            if (path != null) actions.openPublishSettings(Uri.parse("file://$path").toString())
            else Toast.makeText(context, context.getString(R.string.publish_choose_photo), Toast.LENGTH_SHORT).show()
        },
        onSelect = { vm.select(it) }
    )
}
