/*
 * Draws the whole app shell from state passed in by the caller and sends every user event back
 * through the action callbacks, so it holds no state of its own. Sign-in status decides the
 * layout: when signed out, the body shows the login screen, and the title bar and tabs are hidden.
 * When signed in, shell.destination picks the header, the highlighted tab and the body screen. A
 * pending account replaces the body with a waiting screen on every tab except Settings. The two
 * helpers map each destination to its string and icon, so the header and the tab labels use the
 * same text.
 */
package com.dalvitro.evorag.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalvitro.evorag.R
import com.dalvitro.evorag.access.AccountState
import com.dalvitro.evorag.library.LibraryState
import com.dalvitro.evorag.net.ConnectionUi
import com.dalvitro.evorag.search.SearchState
import com.dalvitro.evorag.search.UploadState
import com.dalvitro.evorag.settings.BuildChannel
import com.dalvitro.evorag.settings.LayoutSpec
import com.dalvitro.evorag.shell.Destination
import com.dalvitro.evorag.shell.ShellState
import com.dalvitro.evorag.ui.components.EvoTopBar
import com.dalvitro.evorag.ui.components.StatusLine
import com.dalvitro.evorag.ui.icons.EvoIcons
import com.dalvitro.evorag.ui.theme.EvoSpacing

/** Localized header title for an active screen. */
private fun titleRes(destination: Destination): Int =
    when (destination) {
        // There is no else branch, so the compiler requires a branch for each Destination value;
        // the Settings entry uses the same string as the Settings header, so its tab label and
        // header match.
        Destination.SEARCH -> R.string.rag_nav_search
        Destination.LIBRARY -> R.string.rag_nav_library
        Destination.SETTINGS -> R.string.common_settings_title
    }

/** Navigation icon for a tab. */
private fun icon(destination: Destination): ImageVector =
    when (destination) {
        // This is also exhaustive, so adding a destination needs an icon here as well as a title
        // above.
        Destination.SEARCH -> EvoIcons.search
        Destination.LIBRARY -> EvoIcons.folder
        Destination.SETTINGS -> EvoIcons.settings
    }

/**
 * App shell: top bar with connection banner, the current screen and a bottom
 * NavigationBar (80 dp). imePadding lifts the content above the keyboard.
 */
@Composable
fun AppRoot(
    shell: ShellState,
    session: SessionUi,
    account: AccountState,
    search: SearchState,
    upload: UploadState,
    library: LibraryState,
    libraryActions: LibraryActions,
    settings: SettingsModel,
    settingsActions: SettingsActions,
    versionLabel: String,
    actions: AppActions,
    modifier: Modifier = Modifier,
    connection: ConnectionUi = ConnectionUi(),
) {
    // Only SIGNED_IN counts as signed in; every other status keeps the header and tabs hidden and
    // shows the login screen.
    val authed = session.status == LoginStatus.SIGNED_IN
    Scaffold(
        modifier = modifier.fillMaxSize().imePadding(),
        topBar = {
            Column {
                // No header until sign-in.
                if (authed) {
                    // Settings gets a back action and the version label instead of a plain title;
                    // back selects Destination.start through onSelect rather than popping a back
                    // stack.
                    if (shell.destination == Destination.SETTINGS) {
                        EvoTopBar(
                            title = stringResource(R.string.common_settings_title),
                            // Back returns to the start tab.
                            onBack = { actions.onSelect(Destination.start) },
                            actions = {
                                Text(
                                    text = versionLabel,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                    modifier = Modifier.padding(end = EvoSpacing.m),
                                )
                            },
                        )
                    } else {
                        // The other destinations get a title only, with no back action.
                        EvoTopBar(stringResource(titleRes(shell.destination)))
                    }
                }
                // Network status banner.
                ConnectionBar(connection = connection, onCancelQueued = actions.onCancelQueued)
            }
        },
        bottomBar = {
            if (authed) {
                Column {
                    // The back hint sits between the content and the tabs, and appears only while
                    // the shell state sets exitHint.
                    if (shell.exitHint) {
                        StatusLine(stringResource(R.string.rag_back_hint))
                    }
                    // The height comes from LayoutSpec.TABS_HEIGHT_DP, so the bar size changes
                    // there, not here.
                    NavigationBar(modifier = Modifier.height(LayoutSpec.TABS_HEIGHT_DP.dp)) {
                        // Only the tabs visible for the current sign-in state.
                        for (destination in Destination.visibleTabs(authed)) {
                            // The label text is resolved once per tab and reused inside the label
                            // lambda.
                            val title = stringResource(titleRes(destination))
                            // The selected tab shows an onPrimary icon on a primary indicator with
                            // onSurface text, and alwaysShowLabel keeps labels visible on
                            // unselected tabs too.
                            NavigationBarItem(
                                selected = shell.destination == destination,
                                onClick = { actions.onSelect(destination) },
                                icon = { Icon(icon(destination), contentDescription = null) },
                                label = {
                                    Text(
                                        text = title,
                                        // The active label is bold.
                                        fontWeight = if (shell.destination == destination) {
                                            // The label is bold only when this tab matches
                                            // shell.destination.
                                            FontWeight.Bold
                                        } else {
                                            // Every tab that is not the current destination keeps
                                            // normal weight.
                                            FontWeight.Normal
                                        },
                                    )
                                },
                                alwaysShowLabel = true,
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                                    selectedTextColor = MaterialTheme.colorScheme.onSurface,
                                    indicatorColor = MaterialTheme.colorScheme.primary,
                                ),
                            )
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        // The logout confirmation dialog is drawn over the whole screen.
        if (settings.confirmLogout) {
            // The dialog depends only on settings.confirmLogout, not on sign-in state or the
            // current tab, and confirm or cancel go to the settings actions.
            LogoutDialog(
                onConfirm = settingsActions.onLogout,
                onCancel = settingsActions.onCancelLogout,
            )
        }
        // The Scaffold padding keeps the content clear of the top and bottom bars, and TopCenter
        // centres the width-capped content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Content width is capped at 720 dp and centered horizontally.
            val content = Modifier
                .fillMaxSize()
                .widthIn(max = LayoutSpec.CONTENT_MAX_WIDTH_DP.dp)
            // Login screen takes precedence until sign-in.
            if (!authed) {
                // devBuild is true only for BuildChannel.DEV; the privacy link and its handler
                // come from the settings model and actions.
                LoginScreen(
                    session = session,
                    onLogin = actions.onLogin,
                    versionLabel = versionLabel,
                    devBuild = settings.channel == BuildChannel.DEV,
                    privacyUrl = settings.privacyUrl,
                    onOpenPrivacy = settingsActions.onOpenPrivacy,
                    modifier = content,
                )
            } else if (account.pending && shell.destination != Destination.SETTINGS) {
                // A pending account sees only the waiting screen; Settings stays reachable.
                PendingScreen(
                    account = account,
                    onRecheck = actions.onRecheck,
                    onLogout = actions.onLogout,
                    modifier = content,
                )
            } else {
                // One screen per tab.
                when (shell.destination) {
                    // This branch is reached when the account is not pending, or when it is
                    // pending and on Settings. For example, a pending account on LIBRARY sees
                    // PendingScreen, and switching to SETTINGS shows SettingsScreen.
                    Destination.SEARCH -> SearchScreen(
                        search = search,
                        onSearch = actions.onSearch,
                        onLoadMore = actions.onLoadMore,
                        modifier = content,
                    )
                    // The library tab gets both the library and upload state, plus the file-pick
                    // and upload callbacks.
                    Destination.LIBRARY -> LibraryScreen(
                        library = library,
                        upload = upload,
                        actions = libraryActions,
                        onPickFile = actions.onPickFile,
                        onUpload = actions.onUpload,
                        modifier = content,
                    )
                    // Settings also receives the session, so it can show sign-in details next to
                    // the model.
                    Destination.SETTINGS -> SettingsScreen(
                        session = session,
                        model = settings,
                        actions = settingsActions,
                        modifier = content,
                    )
                }
            }
        }
    }
}
