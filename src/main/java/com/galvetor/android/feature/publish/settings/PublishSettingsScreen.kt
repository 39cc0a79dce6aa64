/*
 * Renders the photo publishing form, with a top bar, a preview of the chosen image, a description
 * field capped at 2000 characters and a publish button, and lays a modal upload progress dialog
 * over it. PublishSettingsScreen keeps no state of its own. The caller owns the description text,
 * the publish-enabled flag and the UploadDialogState, and receives every edit, back press, publish
 * and cancel through callbacks. The dialog is composed only while that state's visible flag is
 * set. UploadProgressDialog reads the title, progress and cancelEnabled from the same state
 * object.
 */
package com.galvetor.android.feature.publish.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.MmPrimaryButton
import com.galvetor.android.core.designsystem.components.GalveTorTopBar
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

@Composable
fun PublishSettingsScreen(
    photoUri: String?,
    description: String,
    onDescriptionChange: (String) -> Unit,
    publishEnabled: Boolean,
    uploadDialog: UploadDialogState,
    onBack: () -> Unit,
    onPublish: () -> Unit,
    onCancelUpload: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // imePadding on the outer column shrinks the scrollable area above the soft keyboard, so the
    // description field and publish button can still be scrolled into view while typing.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.backgroundPrimary)
            .imePadding(),
    ) {
        GalveTorTopBar(stringResource(R.string.publish_title), onBack)
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The image fills the column width and ContentScale.Fit keeps the whole photo visible.
            // The contentDescription is null, so accessibility services skip the preview.
            AsyncImage(
                model = photoUri,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surface),
                contentScale = ContentScale.Fit,
            )
            OutlinedTextField(
                value = description,
                onValueChange = { if (it.length <= 2000) onDescriptionChange(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                label = { Text(stringResource(R.string.publish_add_description)) },
                supportingText = {
                    Text(
                        "${description.length}/2000",
                        Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End,
                    )
                },
                maxLines = 10,
                minLines = 4,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.textPrimary,
                    unfocusedTextColor = colors.textPrimary,
                    focusedContainerColor = colors.surface,
                    unfocusedContainerColor = colors.surface,
                    cursorColor = colors.accentPrimary,
                    focusedBorderColor = colors.accentPrimary,
                    unfocusedBorderColor = colors.borderInput,
                ),
            )
            // Publishing first clears focus (forced, so it cannot be refused) and hides the
            // keyboard, then calls onPublish, so the keyboard is already down when the upload
            // starts. The button is active only while the caller sets publishEnabled.
            MmPrimaryButton(
                text = stringResource(R.string.publish_publish),
                onClick = {
                    focusManager.clearFocus(force = true)
                    keyboardController?.hide()
                    onPublish()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                enabled = publishEnabled,
            )
        }
    }

    // The dialog sits outside the Column, so it overlays the whole screen instead of taking part
    // in the scrolling layout.
    if (uploadDialog.visible) {
        UploadProgressDialog(state = uploadDialog, onCancel = onCancelUpload)
    }
}

@Composable
private fun UploadProgressDialog(
    state: UploadDialogState,
    onCancel: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // Back presses and outside taps do not close it; only the Cancel button cancels.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        // fillMaxWidth(0.88f) makes the card 88% of the width the dialog window allows.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .clip(RoundedCornerShape(20.dp))
                .background(colors.backgroundPrimary)
                .padding(horizontal = 28.dp)
                .padding(top = 32.dp, bottom = 24.dp),
        ) {
            Text(
                text = state.title,
                modifier = Modifier.padding(bottom = 6.dp),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
            )
            Text(
                text = stringResource(R.string.publish_sending_file),
                modifier = Modifier.padding(bottom = 24.dp),
                fontSize = 14.sp,
                color = colors.textSecondary,
            )
            LinearProgressIndicator(
                progress = { state.progress / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = colors.accentPrimary,
                trackColor = colors.dividerLight,
            )
            Text(
                text = "${state.progress}%",
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 10.dp),
                color = colors.accentPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
            )
            // Since the dialog ignores back presses and outside taps, this button is the only way
            // out from the user's side. While cancelEnabled is false, the dialog stays open until
            // the caller clears the visible flag.
            OutlinedButton(
                onClick = onCancel,
                enabled = state.cancelEnabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(top = 24.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, colors.divider),
            ) {
                Text(
                    text = stringResource(R.string.common_cancel),
                    fontSize = 15.sp,
                    color = colors.textSecondary,
                )
            }
        }
    }
}
