/*
 * Stateless confirmation screen: a bold centered title above an AuthCard that holds the
 * explanation and a single button calling onBackToLogin. It makes no requests, so the caller
 * decides where the button leads.
 */
package com.galvetor.android.feature.auth.passwordrecovery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.feature.auth.components.AuthCard
import com.galvetor.android.feature.auth.components.AuthPrimaryButton

/** Tells the user the reset link is on its way; the only action goes back to login. */
@Composable
fun PasswordRecoverySentScreen(onBackToLogin: () -> Unit) {
    val c = GalveTorTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.backgroundPrimary)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 48dp gap places the title. The column adds no status-bar inset of its own.
        Spacer(Modifier.height(48.dp))
        Text(
            text = stringResource(R.string.recovery_sent_title),
            modifier = Modifier.fillMaxWidth(),
            color = c.textPrimary,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // AuthCard already fills the width, so only a 24dp top gap is added here. The card's own
        // 24dp inner padding sets the text inset.
        AuthCard(modifier = Modifier.padding(top = 24.dp)) {
            Text(
                text = stringResource(R.string.recovery_sent_subtitle),
                modifier = Modifier.fillMaxWidth(),
                color = c.textPrimary,
                fontSize = 16.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center,
            )
            // The top padding is applied before AuthPrimaryButton's fillMaxWidth and fixed height,
            // so it adds 24dp above the button instead of shrinking it.
            AuthPrimaryButton(
                text = stringResource(R.string.recovery_back_to_login),
                onClick = onBackToLogin,
                modifier = Modifier.padding(top = 24.dp),
            )
        }
    }
}
