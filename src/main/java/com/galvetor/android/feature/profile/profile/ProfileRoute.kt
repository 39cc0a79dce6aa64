/*
 * Shows a user profile screen and wires it to navigation and system intents. It obtains a
 * ProfileViewModel built from the application container, collects its state and posts, starts
 * loading once, and turns the view model's one-off events into navigation or toasts. For the
 * session's pending flag it may request the notification permission once. The raw description is
 * turned into an AnnotatedString whose emails, links, phone numbers, hashtags and mentions open
 * mail, browser, dialer, search or another profile, and that string replaces the state's
 * description before ProfileScreen renders.
 */
package com.galvetor.android.feature.profile.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvetor.android.GalveTorApplication
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.theme.GalveTorTheme
import com.galvetor.android.navigation.AppActions
import java.util.regex.Pattern

@Composable
fun ProfileRoute(login: String?, actions: AppActions) {
    val context = LocalContext.current
    val accentColor = GalveTorTheme.colors.accentPrimary
    val application = context.applicationContext as GalveTorApplication
    // The factory runs only when the owner has no ProfileViewModel yet, so a later login value
    // reaching this composable does not rebuild it.
    val viewModel: ProfileViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                ProfileViewModel(
                    initialLogin = login,
                    repo = application.container.profileRepository,
                    session = application.container.sessionManager,
                )
            }
        },
    )
    val state by viewModel.state.collectAsStateWithLifecycle()
    val posts by viewModel.posts.collectAsStateWithLifecycle()

    // LaunchedEffect(Unit) runs its block once when this composable enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) {
        val session = application.container.sessionManager
        // The flag is cleared before asking, so the prompt happens once per time the session sets
        // it and only when no login was passed.
        if (login == null && session.pendingNotificationPrompt) {
            session.pendingNotificationPrompt = false
            // Before API 33 notifications need no runtime grant, so the permission counts as
            // granted and nothing is launched.
            val granted = Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.POST_NOTIFICATIONS,
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!granted && Build.VERSION.SDK_INT >= 33) {
                notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    LaunchedEffect(Unit) {
        // collect suspends for as long as this composable stays in composition, so each event is
        // handled at most once here.
        viewModel.events.collect { event ->
            when (event) {
                ProfileEvent.EditProfile -> actions.openProfileSettings()
                ProfileEvent.PostsEmpty -> Toast.makeText(context, context.getString(R.string.profile_posts_empty), Toast.LENGTH_SHORT).show()
                ProfileEvent.PostsLoadError -> Toast.makeText(context, context.getString(R.string.profile_posts_load_error), Toast.LENGTH_SHORT).show()
                is ProfileEvent.PostsServerError -> Toast.makeText(context, event.text, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Keyed on the raw text and accent colour only, so context and actions captured by the links
    // are those from the first build for that key.
    val clickableDescription = remember(state.descriptionRaw, accentColor) {
        buildClickableDescription(context, state.descriptionRaw, accentColor, actions)
    }
    // This overrides any description already in the state with the locally built links.
    val stateWithAnnotated = state.copy(description = clickableDescription)

    ProfileScreen(
        state = stateWithAnnotated,
        posts = posts,
        onAddPost = { actions.createPost() },
        onMail = { actions.openMessaging(null) },
        onMenu = { actions.openMenu() },
        onFollowers = { viewModel.userLogin?.let { actions.openFollowers(it) } },
        onFollowing = { viewModel.userLogin?.let { actions.openFollowing(it) } },
        onSubscribeAction = { viewModel.onSubscribeClicked() },
        onMessage = { viewModel.userLogin?.let { actions.openMessaging(it) } },
        onPostClick = { actions.openPost(it) },
        onLoadMore = { viewModel.loadPosts(clearPrevious = false) },
        onOpenInBrowser = {
            val profLogin = state.login
            if (profLogin.isNotEmpty()) {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, "https://social-app.example/$profLogin".toUri()),
                )
            }
        },
        onReport = {
            Toast.makeText(context, context.getString(R.string.post_report_sent), Toast.LENGTH_SHORT).show()
        },
    )
}

/**
 * A half-open character range [start, end) in the description and the click handler bound to the
 * text it matched.
 */
private data class Match(val start: Int, val end: Int, val action: () -> Unit)

private fun buildClickableDescription(
    context: Context,
    description: String,
    accentColor: Color,
    actions: AppActions,
): AnnotatedString {
    /**
     * Empty input returns an empty string, which also avoids allocating a zero-length coverage
     * array.
     */
    if (description.isEmpty()) return AnnotatedString("")

        val linkStyles = TextLinkStyles(
            style = SpanStyle(color = accentColor, textDecoration = TextDecoration.None),
        )

        // Characters already claimed by an earlier pattern; later overlapping matches are skipped.
        val covered = BooleanArray(description.length)
        val matches = mutableListOf<Match>()

        val patterns = listOf(
            Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}") to { match: String ->
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", match, null)))
                Unit
            },
            Pattern.compile("(?:(?:https?://|www\\.)[\\w\\d\\-_]+(?:\\.[\\w\\d\\-_]+)+|\\b(?:[a-z\\d-]+\\.)+[a-z]{2,}\\b)(?:[/?#][^\\s]*)?") to { match: String ->
                val url = if (!match.startsWith("http://") && !match.startsWith("https://")) "http://$match" else match
                context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                Unit
            },
            Pattern.compile("(?<=\\s|^)\\+?[78][\\s\\-.()]*\\d{3}[\\s\\-.()]*\\d{3}[\\s\\-.()]*\\d{2}[\\s\\-.()]*\\d{2}(?=\\s|$)") to { match: String ->
                val clean = match.filter { it.isDigit() || it == '+' }
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", clean, null)))
                Unit
            },
            Pattern.compile("#(\\w+)") to { match: String -> actions.openSearchResults(match.substring(1)) },
            Pattern.compile("@([\\w.-]+)") to { match: String -> actions.openProfile(match.substring(1)) },
        )

        for ((pattern, action) in patterns) {
            val matcher = pattern.matcher(description)
            while (matcher.find()) {
                val start = matcher.start()
                val end = matcher.end()
                // A match touching any claimed character is skipped whole, never trimmed.
                if ((start until end).any { covered[it] }) continue
                // group(0) is the full match, including the leading # or @, which the handlers
                // strip.
                val matchedText = matcher.group(0)!!
                // The matched text is captured now, because the matcher moves on and its groups
                // change on the next find.
                matches += Match(start, end) { action(matchedText) }
                for (i in start until end) covered[i] = true
            }
        }

        return buildAnnotatedString {
            append(description)
            // matches follow pattern order, not text order; since claimed ranges never overlap,
            // each link covers its own characters.
            for (m in matches) {
                addLink(
                    LinkAnnotation.Clickable(
                        tag = "link",
                        styles = linkStyles,
                        linkInteractionListener = { m.action() },
                    ),
                    start = m.start,
                    end = m.end,
                )
            }
        }
}
