/*
 * Renders a scrollable About page below a pinned top bar: the launcher logo, a gradient-filled app
 * name, a formatted version line, then labelled card sections for the description, mission, team,
 * legal documents and one external link. Apart from the scroll position the screen keeps no state.
 * Every action goes to a callback passed in by the caller, so tapping a legal row or the link card
 * only invokes the matching lambda. The private helpers share one spacing scheme: cards use a 14dp
 * rounded shape, and content inside cards is inset 16dp horizontally so that dividers line up with
 * the text.
 */
package com.galvetor.android.feature.menu.about

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvetor.android.R
import com.galvetor.android.core.designsystem.components.GalveTorTopBar
import com.galvetor.android.core.designsystem.theme.GalveTorGradients
import com.galvetor.android.core.designsystem.theme.GalveTorTheme

/**
 * The About screen: logo, version, description, team, documents and links.
 */
@Composable
fun AboutScreen(
    versionName: String,
    onBack: () -> Unit,
    onOpenTelegram: () -> Unit,
    onOpenTermsOfUse: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenPlatformTerms: () -> Unit,
) {
    val colors = GalveTorTheme.colors
    // The top bar sits outside the scrolling column, so it stays fixed while everything below it
    // scrolls.
    Column(modifier = Modifier.fillMaxSize().background(colors.backgroundPrimary)) {
        GalveTorTopBar(title = stringResource(R.string.about_title), onBack = onBack)
        // verticalScroll comes before the paddings, so the insets belong to the scrolled content.
        // This lets the last card scroll clear of the navigation bar instead of shrinking the
        // viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(top = 28.dp, bottom = 32.dp),
        ) {
            // Coil takes the integer mipmap id as its model. align centres the 80dp logo inside a
            // column whose children are otherwise start-aligned.
            AsyncImage(
                model = R.mipmap.ic_launcher_round,
                contentDescription = stringResource(R.string.cd_logo),
                modifier = Modifier.size(80.dp).align(Alignment.CenterHorizontally),
            )
            // The name is painted with the brand gradient brush through TextStyle rather than with
            // a solid colour.
            Text(
                stringResource(R.string.about_app_name),
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp),
                style = TextStyle(
                    brush = GalveTorGradients.brand(),
                    fontWeight = FontWeight.Bold,
                    fontSize = 22.sp,
                ),
            )
            // versionName is the only format argument, so a value such as "1.4.2" is substituted
            // into the about_version_fmt pattern.
            Text(
                stringResource(R.string.about_version_fmt, versionName),
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 4.dp),
                color = colors.textSecondary,
                fontSize = 13.sp,
            )

            // The first section gets a 24dp top margin to separate it from the header block; every
            // later section uses 20dp.
            SectionLabel(stringResource(R.string.about_section_about), topMargin = 24.dp)
            // InfoCard adds no inner padding, so each paragraph brings its own 16dp.
            InfoCard {
                Text(
                    stringResource(R.string.about_about_text),
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )
            }

            SectionLabel(stringResource(R.string.about_section_mission), topMargin = 20.dp)
            InfoCard {
                Text(
                    stringResource(R.string.about_mission_text),
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )
            }

            SectionLabel(stringResource(R.string.about_section_team), topMargin = 20.dp)
            InfoCard {
                // Each role heading is followed by its members. Members after the first in a group
                // use 4dp top padding instead of TeamMember's default 6dp. The last member of a
                // group gets 12dp bottom padding before the divider.
                Column(modifier = Modifier.fillMaxWidth()) {
                    TeamRole(stringResource(R.string.about_role_developer))
                    TeamMember("Петров Иван", bottomPadding = 12.dp)
                    CardDivider(colors.divider)
                    TeamRole(stringResource(R.string.about_role_participants))
                    TeamMember("Соколова Анна")
                    TeamMember("Морозова Ольга", topPadding = 4.dp)
                    TeamMember("Волков Николай", topPadding = 4.dp)
                    TeamMember("Лебедева Мария", topPadding = 4.dp, bottomPadding = 12.dp)
                    CardDivider(colors.divider)
                    TeamRole(stringResource(R.string.about_role_testers))
                    TeamMember("Петров Олег")
                    TeamMember("Павел Орлов", topPadding = 4.dp, bottomPadding = 12.dp)
                    CardDivider(colors.divider)
                    TeamRole(stringResource(R.string.about_role_supervisor))
                    TeamMember("Смирнов Сергей Иванович")
                    // The supervisor note carries the 16dp bottom padding that closes the card,
                    // because the member above it has none.
                    Text(
                        stringResource(R.string.about_supervisor_note),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(top = 2.dp, bottom = 16.dp),
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                    )
                }
            }

            // Each legal row handles its own taps and forwards them to its own callback. Dividers
            // appear only between rows, not after the last one.
            SectionLabel(stringResource(R.string.about_section_legal), topMargin = 20.dp)
            InfoCard {
                Column(modifier = Modifier.fillMaxWidth()) {
                    LinkRow(stringResource(R.string.legal_terms), "docs.app.example", onOpenTermsOfUse)
                    CardDivider(colors.divider)
                    LinkRow(stringResource(R.string.legal_privacy), "docs.app.example", onOpenPrivacyPolicy)
                    CardDivider(colors.divider)
                    LinkRow(stringResource(R.string.legal_platform), "docs.app.example", onOpenPlatformTerms)
                }
            }

            SectionLabel(stringResource(R.string.about_section_links), topMargin = 20.dp)
            // Here the whole card is the tap target, unlike the legal card, where each row is
            // clickable on its own.
            InfoCard(onClick = onOpenTelegram) {
                Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null contentDescription marks the icon as decorative; the text beside it
                    // carries the meaning for accessibility.
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = colors.accentPrimary,
                    )
                    Spacer(Modifier.width(16.dp))
                    // fillMaxWidth inside the Row takes whatever width remains after the 24dp icon
                    // and the 16dp spacer.
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.about_telegram), color = colors.textPrimary, fontSize = 15.sp)
                        Text(
                            "t.me/exampledev",
                            modifier = Modifier.padding(top = 2.dp),
                            color = colors.accentPrimary,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Uppercases the label and widens the letter spacing. A zero start padding keeps the label flush
 * with the card edges, since labels sit outside the cards.
 */
@Composable
private fun SectionLabel(text: String, topMargin: Dp) {
    Text(
        text.uppercase(),
        modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = topMargin, bottom = 8.dp),
        color = GalveTorTheme.colors.textSecondary,
        fontSize = 12.sp,
        letterSpacing = 0.08.em,
    )
}

/**
 * clip comes before background, so the surface fill follows the rounded corners, and the border is
 * drawn with the same shape. clickable is added last and only when onClick is non-null, so its
 * ripple is bounded by the clip, and cards without a callback get no click semantics.
 */
@Composable
private fun InfoCard(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(GalveTorTheme.colors.surface)
            .border(1.dp, GalveTorTheme.colors.divider, shape)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it },
    ) { content() }
}

/**
 * A bold uppercase heading in the accent colour. Its 14dp top padding separates it from the
 * divider or card edge above.
 */
@Composable
private fun TeamRole(text: String) {
    Text(
        text.uppercase(),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 14.dp, bottom = 4.dp),
        color = GalveTorTheme.colors.accentPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.06.em,
    )
}

/**
 * Defaults to 6dp above and nothing below. Callers override these values to tighten spacing within
 * a group and to close a group before a divider.
 */
@Composable
private fun TeamMember(name: String, topPadding: Dp = 6.dp, bottomPadding: Dp = 0.dp) {
    Text(
        name,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = topPadding, bottom = bottomPadding),
        color = GalveTorTheme.colors.textPrimary,
        fontSize = 15.sp,
    )
}

/**
 * padding comes before height and background, so the 1dp line is drawn only inside the 16dp insets
 * on each side rather than spanning the card edge to edge.
 */
@Composable
private fun CardDivider(color: Color) {
    Spacer(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(color))
}

/**
 * clickable precedes padding, so the touch target and ripple cover the full padded row, not just
 * the text.
 */
@Composable
private fun LinkRow(title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(title, color = GalveTorTheme.colors.textPrimary, fontSize = 15.sp)
            Text(
                subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = GalveTorTheme.colors.accentPrimary,
                fontSize = 13.sp,
            )
        }
    }
}
