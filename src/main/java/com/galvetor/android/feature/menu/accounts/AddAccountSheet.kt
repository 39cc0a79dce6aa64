/*
 * Bottom sheet with login and password fields that hands the trimmed login and the raw password to
 * onLogin. The caller runs the login and reports its progress back through isLoading. The typed
 * text lives inside the sheet. The caller owns closing: onDismiss only reports a dismiss request,
 * and the sheet stays shown as long as the caller keeps composing it.
 */
package com.galvetor.android.feature.menu.accounts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * Login form for adding another account. The sheet stays open while a login runs.
 */
@Composable
fun AddAccountSheet(
    isLoading: Boolean,
    onLogin: (login: String, password: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // confirmValueChange is captured when the sheet state is first remembered, so it must read
    // isLoading through this updated State rather than the value from the first composition.
    val loading by rememberUpdatedState(isLoading)
    // Every attempt to hide the sheet is vetoed while loading. For example, a swipe down during
    // login targets Hidden; it != Hidden is false and !loading is false, so the sheet stays open.
    // skipPartiallyExpanded opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || !loading },
    )
    // The fields survive configuration changes while the sheet is shown. Once the caller removes
    // the sheet, the typed text is gone and a reopened sheet starts empty.
    var login by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var showPassword by rememberSaveable { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = colors.surfaceElevated) {
        Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp)) {
            Text(stringResource(R.string.add_account_title), color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.add_account_subtitle),
                color = colors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            )
            OutlinedTextField(
                value = login,
                onValueChange = { login = it },
                label = { Text(stringResource(R.string.auth_login_or_email)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The password is masked until the eye is tapped. Unlike AuthTextField, this field
            // does not switch to the password keyboard type.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(stringResource(R.string.auth_password)) },
                singleLine = true,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { showPassword = !showPassword }) {
                        Icon(
                            if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                            contentDescription = stringResource(if (showPassword) R.string.cd_hide_password else R.string.cd_show_password),
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            // The button is enabled only when nothing is loading, the login has a non-space
            // character and the password is non-empty. For example, a login of "  " keeps it
            // disabled, while a password of only spaces enables it and is sent as typed. The login
            // is trimmed before onLogin; the password never is.
            Button(
                onClick = { onLogin(login.trim(), password) },
                enabled = !isLoading && login.isNotBlank() && password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp).height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.accentPrimary, contentColor = colors.textOnAccent),
            ) {
                // While loading, a 20dp spinner replaces the label inside the disabled button, and
                // the button keeps its 48dp height.
                if (isLoading) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = colors.textOnAccent, strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.auth_login_btn), fontSize = 15.sp)
                }
            }
        }
    }
}
