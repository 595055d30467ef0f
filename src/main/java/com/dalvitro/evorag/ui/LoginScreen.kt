/*
 * Renders the login screen: a scrollable column holding one card with the launcher logo, app name,
 * subtitle, profile chips, an optional inline error, then either a login button or a no-profile
 * notice, and a footer with the version and privacy link. LoginScreen holds the only local state,
 * the chosen profile's name. It resolves that name against session.profiles on every recomposition
 * and passes the result down to EnvironmentChips, which writes a new choice back through onChoose.
 * Logging in is left to the onLogin callback. session.busy disables the button and changes its
 * label while a login is in progress.
 */
package com.dalvitro.evorag.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitro.evorag.BuildConfig
import com.dalvitro.evorag.R
import com.dalvitro.evorag.auth.AuthProfile
import com.dalvitro.evorag.auth.LoginCopy
import com.dalvitro.evorag.settings.LoginSpec
import com.dalvitro.evorag.settings.PrivacyEntry
import com.dalvitro.evorag.text.asString
import com.dalvitro.evorag.ui.icons.EvoIcons
import com.dalvitro.evorag.ui.theme.EvoSpacing

/** Logo složené z vrstev launcher ikony (pozadí + popředí), oříznuté do kruhu. */
@Composable
private fun LauncherLogo() {
    // Both image layers share this circular clip. The background fills the box, while requiredSize
    // forces the foreground to exactly 96dp whatever the box's constraints, so it stays centred
    // and is cut by the same circle.
    Box(
        Modifier.size(LoginSpec.LOGO_SIZE_DP.dp).clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Both layers have a null contentDescription, so accessibility services treat the logo as
        // decorative.
        Image(painterResource(R.drawable.ic_launcher_background), null, Modifier.fillMaxSize())
        Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.requiredSize(96.dp))
    }
}

/** Max. šířka přihlašovací karty. */
private val CARD_MAX_WIDTH = LoginSpec.CARD_WIDTH_DP.dp

/**
 * Pořadí přepínačů: Personal → Organization; profily, které nejsou v [profiles], vypadnou.
 */
fun orderedProfiles(profiles: List<AuthProfile>): List<AuthProfile> {
    // The result follows the order of this list, not the input's. Repeated input entries collapse,
    // and any value not listed here is dropped. Example: [ORGANIZATION, PERSONAL, ORGANIZATION]
    // gives [PERSONAL, ORGANIZATION], and an empty input gives an empty list.
    val priority = listOf(AuthProfile.PERSONAL, AuthProfile.ORGANIZATION)
    return priority.filter { it in profiles }
}

/**
 * Suppresses the long-parameter-list warning for this composable's seven parameters.
 */
@Suppress("LongParameterList")
@Composable
fun LoginScreen(
    session: SessionUi,
    onLogin: (AuthProfile) -> Unit,
    versionLabel: String,
    devBuild: Boolean,
    /** URL zásad ochrany soukromí; zda je odkaz aktivní, rozhoduje `PrivacyEntry.enabled`. */
    privacyUrl: String,
    /** Klik na odkaz Privacy. */
    onOpenPrivacy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Zvolený profil se ukládá jménem; není-li mezi dostupnými, vezme se první dostupný.
    var saved by rememberSaveable {
        // The enum's name is stored, a plain String, so rememberSaveable can keep it across
        // configuration changes. PERSONAL is the default even when the session does not offer it;
        // the fallback below handles that case.
        mutableStateOf(AuthProfile.PERSONAL.name)
    }
    // The fallback does not overwrite saved. Example: with profiles [ORGANIZATION] and saved
    // "PERSONAL", choice is ORGANIZATION, but PERSONAL is selected again once it becomes
    // available. With no profiles at all, choice is null and the no-realm text replaces the
    // button.
    val choice: AuthProfile? =
        session.profiles.find { it.name == saved } ?: session.profiles.firstOrNull()

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
    // verticalScroll is applied before padding, so the padding scrolls with the content instead of
    // staying fixed at the viewport edges.
    Column(
        // Karta je svisle vystředěná; při nedostatku místa se obsah scrolluje.
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = EvoSpacing.screenHorizontal, vertical = EvoSpacing.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // stringResource is composable and cannot be called inside the non-composable semantics
        // lambda, so the title is read here first.
        val screenTitle = stringResource(R.string.common_login_title)

        // widthIn followed by fillMaxWidth makes the card span the available width up to
        // CARD_MAX_WIDTH, and narrower on small screens.
        Card(
            modifier = Modifier
                .widthIn(max = CARD_MAX_WIDTH)
                .fillMaxWidth()
                // paneTitle karty = titulek obrazovky.
                .semantics { paneTitle = screenTitle },
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
            ),
        ) {
            Column(
                modifier = Modifier.padding(EvoSpacing.l),
                verticalArrangement = Arrangement.spacedBy(EvoSpacing.m),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LauncherLogo()
                Text(
                    text = stringResource(R.string.app_name),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    text = stringResource(R.string.common_login_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )

                // Choosing a chip only stores the profile's name. The state change recomposes
                // LoginScreen, which recomputes choice from it.
                EnvironmentChips(
                    session = session,
                    choice = choice,
                    devBuild = devBuild,
                    onChoose = { saved = it.name },
                )

                // Inline chyba přihlášení.
                session.message?.let {
                    // This row appears only while session.message is non-null. The icon has no
                    // description because the text next to it carries the error.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(EvoSpacing.s),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            imageVector = EvoIcons.error,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.error,
                        )
                        Text(
                            text = it.asString(),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }

                // Button returns Unit, so the let block is non-null whenever a profile exists. The
                // elvis branch therefore runs only when choice is null, which means
                // session.profiles is empty. The click passes the profile captured at composition.
                choice?.let { profile ->
                    Button(
                        onClick = { onLogin(profile) },
                        enabled = !session.busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = EvoSpacing.minTouchTarget),
                    ) {
                        // The label change goes with enabled = !session.busy, which blocks repeat
                        // taps while a login is running.
                        Text(
                            if (session.busy) {
                                stringResource(R.string.common_login_working)
                            } else {
                                stringResource(R.string.common_login_button)
                            },
                        )
                    }
                } ?: Text(
                    text = stringResource(R.string.common_login_no_realm),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )

                // Patička s verzí a odkazem Privacy.
                LoginFooter(
                    versionLabel = versionLabel,
                    privacyUrl = privacyUrl,
                    onOpenPrivacy = onOpenPrivacy,
                )
            }
        }
    }
    }
}

/**
 * Verze + odkaz Privacy Policy. Dostupný odkaz je klikatelný v barvě onSurface; jinak je ztlumený,
 * neaktivní a doplněný poznámkou „pending“.
 */
@Composable
private fun LoginFooter(
    versionLabel: String,
    privacyUrl: String,
    onOpenPrivacy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One flag drives the link's clickability, its colour and the pending note, so these three
    // always agree.
    val enabled = PrivacyEntry.enabled(privacyUrl)
    val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = modifier.padding(top = EvoSpacing.s),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(EvoSpacing.xs),
    ) {
        Text(
            text = versionLabel,
            style = MaterialTheme.typography.labelMedium,
            color = mutedColor,
        )
        Text(
            text = "·",
            style = MaterialTheme.typography.labelMedium,
            color = mutedColor,
        )
        // The minimum touch-target height keeps the small label tappable, and wrapContentHeight
        // centres the text within that taller area. When enabled is false, clickable ignores taps
        // but still exposes the Button role.
        Text(
            text = stringResource(R.string.common_about_privacy),
            modifier = Modifier
                .heightIn(min = EvoSpacing.minTouchTarget)
                .clickable(enabled = enabled, role = Role.Button, onClick = onOpenPrivacy)
                .wrapContentHeight(Alignment.CenterVertically),
            style = MaterialTheme.typography.labelMedium,
            // Nedostupný = muted a neaktivní; dostupný = onSurface.
            color = if (enabled) MaterialTheme.colorScheme.onSurface else mutedColor,
        )
        // The note appears only for an unavailable link, explaining why it is muted and inactive.
        if (!enabled) {
            Text(
                text = stringResource(R.string.common_settings_about_privacy_pending),
                style = MaterialTheme.typography.labelMedium,
                color = mutedColor,
            )
        }
    }
}

/** Přepínač environmentu (profilu) + štítek dev buildu. */
@Composable
private fun EnvironmentChips(
    session: SessionUi,
    choice: AuthProfile?,
    devBuild: Boolean,
    onChoose: (AuthProfile) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(EvoSpacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chip is marked selected against the resolved choice, not the saved name. When the
        // stored profile is unavailable, the fallback profile shows as selected.
        orderedProfiles(session.profiles).forEach { p ->
            FilterChip(
                selected = choice == p,
                onClick = { onChoose(p) },
                label = { Text(LoginCopy.profileLabel(p).asString()) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                ),
            )
        }
        // The badge depends on the devBuild parameter. The debug suffix below depends separately
        // on BuildConfig.DEBUG, so a dev badge can appear with or without that suffix.
        if (devBuild) {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surfaceContainer,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                // For a debug build type the text becomes VERSION_NAME followed by " (debug)";
                // otherwise VERSION_NAME is shown unchanged.
                val version = BuildConfig.VERSION_NAME
                    .let { if (BuildConfig.DEBUG) "$it (debug)" else it }
                // The shown text is the localized dev label, one space, then the version string
                // computed above, drawn bold in the error colour.
                Text(
                    text = stringResource(R.string.common_login_env_dev) + " " + version,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
