/*
 * Draws a stateless login form: the caller supplies the login and password text, their error
 * messages and the button's enabled flag, and every user action goes back out through a callback.
 * Typing only calls onLoginChange or onPasswordChange, so the fields show new text only after the
 * caller passes it back in. The layout stacks an icon, a title and a card with both fields and the
 * submit button at the top. The links for a forgotten password and account creation sit at the
 * bottom of the screen.
 */
package com.galvetor.android.feature.auth.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.auth.components.AuthCard
import com.galvetor.android.feature.auth.components.AuthPrimaryButton
import com.galvetor.android.feature.auth.components.AuthTextField

@Composable
fun LoginScreen(
    login: String,
    onLoginChange: (String) -> Unit,
    loginError: String?,
    password: String,
    onPasswordChange: (String) -> Unit,
    passwordError: String?,
    buttonEnabled: Boolean,
    onLoginClick: () -> Unit,
    onForgotPassword: () -> Unit,
    onCreateAccount: () -> Unit,
) {
    // Colours are read once from the app theme, so a theme change restyles the whole screen
    // without any change here.
    val colors = GalveTorTheme.colors
    // imePadding shrinks the column while the keyboard is open, so the card and the bottom links
    // stay above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.backgroundPrimary)
            .imePadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))

        // Coil loads the launcher mipmap by its resource id. The null description marks the image
        // as decorative, so screen readers skip it.
        AsyncImage(
            model = R.mipmap.ic_launcher_round,
            contentDescription = null,
            modifier = Modifier.size(96.dp),
        )

        Text(
            text = stringResource(R.string.login_title),
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            color = colors.textPrimary,
            modifier = Modifier.padding(top = 24.dp),
        )

        AuthCard(modifier = Modifier.padding(top = 24.dp)) {
            // The error state comes only from whether a message exists: null means no error, and
            // even an empty string turns on error styling with no text.
            AuthTextField(
                value = login,
                onValueChange = onLoginChange,
                label = stringResource(R.string.auth_login_or_email),
                error = loginError != null,
                errorText = loginError,
                errorColor = colors.statusError,
            )
            AuthTextField(
                value = password,
                onValueChange = onPasswordChange,
                label = stringResource(R.string.auth_password),
                isPassword = true,
                modifier = Modifier.padding(top = 8.dp),
                error = passwordError != null,
                errorText = passwordError,
                errorColor = colors.statusError,
            )
            // The button does no field checks of its own; whether it can be pressed depends only
            // on buttonEnabled from the caller.
            AuthPrimaryButton(
                text = stringResource(R.string.auth_login_btn),
                onClick = onLoginClick,
                enabled = buttonEnabled,
                modifier = Modifier.padding(top = 24.dp),
            )
        }

        // The weighted spacer takes all leftover height and pushes the links to the bottom. When
        // the keyboard leaves no spare room it gets zero height.
        Spacer(Modifier.weight(1f))

        // navigationBarsPadding keeps the links clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TextButton(
                onClick = onForgotPassword,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = stringResource(R.string.login_forgot),
                    color = colors.accentPrimary,
                )
            }
            TextButton(
                onClick = onCreateAccount,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = stringResource(R.string.login_create),
                    color = colors.accentPrimary,
                )
            }
        }
    }
}
