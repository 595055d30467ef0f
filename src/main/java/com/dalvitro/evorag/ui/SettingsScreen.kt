/*
 * Renders the settings screen as one scrolling column of cards, choosing which cards appear and in
 * what order from SettingsLayout.sections, based on whether the session is signed in and whether
 * reporting is available. The cards only read from the SettingsModel and SessionUi snapshots.
 * Every user intent leaves through a SettingsActions callback, so the caller owns all state
 * changes and must pass new values back before anything on screen changes. The only local state is
 * the licences dialog flag in AboutCard. The report dialog is drawn after the column whenever the
 * model holds an open report, and LogoutDialog is public and not called here, so its callbacks
 * come from the caller.
 */
package com.dalvitro.evorag.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.dalvitro.evorag.R
import com.dalvitro.evorag.access.AccountCardText
import com.dalvitro.evorag.auth.LoginCopy
import com.dalvitro.evorag.search.MeInfo
import com.dalvitro.evorag.settings.LayoutSpec
import com.dalvitro.evorag.settings.PrivacyEntry
import com.dalvitro.evorag.settings.SettingsLayout
import com.dalvitro.evorag.settings.SettingsSection
import com.dalvitro.evorag.settings.UpdateCopy
import com.dalvitro.evorag.settings.UpdateSettings
import com.dalvitro.evorag.settings.UpdateStatus
import com.dalvitro.evorag.settings.UpdateSwitch
import com.dalvitro.evorag.text.asString
import com.dalvitro.evorag.ui.icons.EvoIcons
import com.dalvitro.evorag.ui.theme.EvoSpacing

/** At most this many group badges are shown on the account card. */
private const val MAX_GROUP_BADGES = 3

/**
 * Settings screen: account, update, support, about and logout sections,
 * rendered in the order given by SettingsLayout.
 */
@Composable
fun SettingsScreen(
    session: SessionUi,
    model: SettingsModel,
    actions: SettingsActions,
    modifier: Modifier = Modifier,
) {
    // Render in the order given by the section blueprint (SettingsLayout).
    val signedIn = session.status == LoginStatus.SIGNED_IN
    // The column scrolls itself so every card stays reachable on short screens, and the caller's
    // modifier is applied before the scroll and padding. Cards are separated by EvoSpacing.cardGap
    // rather than by per-card margins.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = EvoSpacing.screenHorizontal,
                vertical = EvoSpacing.l,
            ),
        verticalArrangement = Arrangement.spacedBy(EvoSpacing.cardGap),
    ) {
        // The list is rendered exactly as returned, with nothing filtered or sorted here. A
        // section listed twice would be drawn twice, and a section left out simply has no card.
        SettingsLayout.sections(
            signedIn = signedIn,
            reportAvailable = model.reportAvailable,
        ).forEach { section ->
            when (section) {
                // me may be null before account data arrives; AccountCard then falls back through
                // AccountCardText for every field instead of hiding the card.
                SettingsSection.ACCOUNT -> AccountCard(session, model.me)
                // No card is rendered for this section.
                SettingsSection.APP_SPECIFIC -> {}
                // UpdateCard takes the whole model because it reads status, version, flags and
                // switch values from different parts of it.
                SettingsSection.UPDATE -> UpdateCard(model, actions)
                SettingsSection.SUPPORT -> SupportCard(actions)
                SettingsSection.ABOUT -> AboutCard(model, actions)
                // The button only requests logout through onAskLogout; the confirmation lives in
                // LogoutDialog, which the caller shows.
                SettingsSection.LOGOUT -> LogoutButton(session, actions)
            }
        }
    }

    // Report-problem dialog, shown while a report is open.
    model.report?.let { sheet -> ReportDialog(sheet, actions.report) }
}

/**
 * Update section: installed version, check action and status, install and
 * download triggers, and the switches visible for the channel
 * (UpdateSettings.visibleSwitches).
 */
@Composable
private fun UpdateCard(model: SettingsModel, actions: SettingsActions) {
    // update supplies only the three switch values. Status, versions and the install and download
    // flags are read directly from model.
    val update = model.ui.update
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(EvoSpacing.m),
            verticalArrangement = Arrangement.spacedBy(EvoSpacing.xs),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(EvoSpacing.s),
            ) {
                // The icon is decorative, with a null contentDescription, because the title text
                // next to it names the section.
                Icon(
                    imageVector = EvoIcons.download,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                Text(
                    stringResource(R.string.common_update_title),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // model.appVersion is substituted into the string resource's format argument.
            Text(
                stringResource(R.string.common_update_current, model.appVersion),
                style = MaterialTheme.typography.bodyMedium,
            )

            // The check button is disabled only during CHECKING or DOWNLOADING. Every other
            // status, including a finished or failed check, leaves it enabled so the user can
            // start a new check.
            val busy = model.updateStatus == UpdateStatus.CHECKING ||
                model.updateStatus == UpdateStatus.DOWNLOADING
            OutlinedButton(
                onClick = actions.onCheckUpdate,
                enabled = !busy,
                modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
            ) { Text(stringResource(R.string.common_update_check)) }

            // UpdateCopy.status may return null for a status with no message, and then no status
            // line is drawn.
            UpdateCopy.status(model.updateStatus, model.updateVersion)?.let { status ->
                Text(status.asString(), style = MaterialTheme.typography.bodyMedium)
            }
            // The note is drawn in the error colour whenever present, independent of updateStatus,
            // so it can appear next to a normal status line.
            model.updateNote?.let { note ->
                Text(
                    note.asString(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // canInstall and canDownloadNow are checked separately, so both buttons can appear
            // together, or neither.
            if (model.canInstall) {
                Button(
                    onClick = actions.onInstallUpdate,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                ) { Text(stringResource(R.string.rag_update_install)) }
            }
            // Explicit download action, offered when the model allows a download now.
            if (model.canDownloadNow) {
                OutlinedButton(
                    onClick = actions.onDownloadUpdate,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                ) { Text(stringResource(R.string.rag_update_download_now)) }
            }

            // The channel decides which switches appear and in what order. Each switch takes its
            // checked value from update and reports changes through its own action, and only
            // NOTIFY adds a hint line under its row.
            UpdateSettings.visibleSwitches(model.channel).forEach { sw ->
                when (sw) {
                    UpdateSwitch.AUTO_DOWNLOAD -> SwitchRow(
                        UpdateCopy.label(sw).asString(), update.autoDownload,
                        actions.onAutoDownload,
                    )
                    UpdateSwitch.AUTO_INSTALL -> SwitchRow(
                        UpdateCopy.label(sw).asString(), update.autoInstall,
                        actions.onAutoInstall,
                    )
                    UpdateSwitch.NOTIFY -> {
                        SwitchRow(
                            UpdateCopy.label(sw).asString(), update.notify,
                            actions.onNotify,
                        )
                        Text(
                            stringResource(R.string.common_update_notify_hint),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // Denied notification permission: message plus a shortcut to the
            // system notification settings.
            if (model.ui.notifyDenied) {
                // This block depends only on model.ui.notifyDenied, not on the NOTIFY switch being
                // visible, so it can appear even on a channel that hides that switch.
                Text(
                    stringResource(R.string.common_notification_denied_message),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedButton(
                    onClick = actions.onOpenNotificationSettings,
                    modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                ) { Text(stringResource(R.string.common_notification_denied_open_settings)) }
            }
        }
    }
}

/** Label + switch, whole row toggles (Role.Switch semantics). */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable makes the whole row one tap target and one accessibility node with switch
    // semantics. A tap calls onChange with the inverse of checked, for example true when checked
    // is false. The row keeps no state of its own, so the switch moves only after the caller
    // passes the new value back in.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = EvoSpacing.minTouchTarget)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(EvoSpacing.m),
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        // onCheckedChange is null so the Switch does not handle taps itself. The row's toggleable
        // then receives every tap exactly once, instead of the switch and the row both reacting.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Account card: avatar initial, display name, login ID, email, the
 * organization label derived from the sign-in profile and the user's groups.
 */
@Composable
private fun AccountCard(session: SessionUi, me: MeInfo?) {
    // Every field is always drawn, using the AccountCardText fallbacks when me is null, so the
    // card keeps the same layout before and after the account data loads.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(EvoSpacing.m),
            verticalArrangement = Arrangement.spacedBy(EvoSpacing.s),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(EvoSpacing.m),
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    // AccountCardText.initial receives null when me or its displayName is absent
                    // and supplies the avatar letter.
                    Text(
                        AccountCardText.initial(me?.displayName),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        AccountCardText.orEmpty(me?.displayName),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(R.string.common_settings_account_name),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            AccountField(
                stringResource(R.string.common_settings_account_login_id),
                AccountCardText.orEmpty(me?.username),
            )
            AccountField(
                stringResource(R.string.common_settings_account_email),
                AccountCardText.orEmpty(me?.email),
            )
            // organization is null when the session has no profile, and groups is empty when me is
            // null or has no groups. These two values decide the badge row below.
            val organization = session.profile?.let { LoginCopy.profileLabel(it).asString() }
            val groups = me?.groups.orEmpty()
            Text(
                stringResource(R.string.common_settings_account_org),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Read-only badges: the organization label, then at most
            // MAX_GROUP_BADGES groups; a dash when there is neither.
            Row(
                horizontalArrangement = Arrangement.spacedBy(EvoSpacing.xs),
            ) {
                // The organization badge always comes first, followed by up to MAX_GROUP_BADGES
                // groups in list order. For example, a profile with five groups shows four badges:
                // the organization and the first three groups. With no profile and no groups, only
                // the dash is shown.
                organization?.let { Badge(it) }
                if (organization == null && groups.isEmpty()) {
                    Text("—")
                }
                groups.take(MAX_GROUP_BADGES).forEach { Badge(it) }
            }
        }
    }
}

/**
 * Shows a muted label stacked over its value; used here for the login ID and the email.
 */
@Composable
private fun AccountField(label: String, value: String) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * RoundedCornerShape(50) rounds the corners by 50 percent, which gives a pill shape. clip comes
 * before background so the fill follows the pill, and padding comes after background so the
 * spacing lies inside the coloured area.
 */
@Composable
private fun Badge(text: String) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = EvoSpacing.s, vertical = EvoSpacing.xs),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** Support card with the report-problem entry. */
@Composable
private fun SupportCard(actions: SettingsActions) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(EvoSpacing.m)) {
            Text(
                stringResource(R.string.common_support_title),
                style = MaterialTheme.typography.titleMedium,
            )
            // Tapping only calls actions.report.onOpen. The dialog itself appears from
            // SettingsScreen once the caller puts a non-null report into the model.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = LayoutSpec.ROW_MIN_HEIGHT_DP.dp) // Touch target.
                    .clickable(role = Role.Button, onClick = actions.report.onOpen),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(EvoSpacing.s),
            ) {
                Icon(
                    imageVector = EvoIcons.bugReport,
                    // Decorative: the adjacent Text names the entry.
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                Text(
                    stringResource(R.string.common_support_report),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

/**
 * About card: version label, licences dialog and the privacy policy entry
 * (disabled while PrivacyEntry reports no usable URL).
 */
@Composable
private fun AboutCard(model: SettingsModel, actions: SettingsActions) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(EvoSpacing.m),
            verticalArrangement = Arrangement.spacedBy(EvoSpacing.s),
        ) {
            Text(
                stringResource(R.string.common_about_title),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.common_about_version),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                model.versionLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Third-party licence texts, shown in a dialog.
            var showLicenses by remember { mutableStateOf(false) }
            // showLicenses is held with plain remember, so it lives only while this card stays in
            // the composition and resets to false when the card leaves it. Tapping the row sets it
            // to true.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = LayoutSpec.ROW_MIN_HEIGHT_DP.dp)
                    .clickable(role = Role.Button) { showLicenses = true },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.common_about_licenses),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            if (showLicenses) {
                // The confirm button and the dismiss request both just clear the flag, so closing
                // the dialog has no other effect. The body text scrolls because it can be longer
                // than the dialog.
                AlertDialog(
                    onDismissRequest = { showLicenses = false },
                    confirmButton = {
                        Button(
                            onClick = { showLicenses = false },
                            modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
                        ) {
                            Text(stringResource(R.string.common_dialog_confirm))
                        }
                    },
                    title = { Text(stringResource(R.string.common_about_licenses)) },
                    text = {
                        Text(
                            stringResource(R.string.rag_settings_about_licenses_body),
                            modifier = Modifier.verticalScroll(rememberScrollState()),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    },
                )
            }
            // This single flag drives three things together: whether the row is clickable, its
            // text colour, and the pending label. Changing PrivacyEntry.enabled therefore changes
            // all three at once.
            val enabled = PrivacyEntry.enabled(model.privacyUrl)
            val privacyColor = if (enabled) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
            // With enabled false, the row stays visible at full size but ignores taps, so
            // onOpenPrivacy is never called without a usable URL.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = LayoutSpec.ROW_MIN_HEIGHT_DP.dp)
                    .clickable(enabled = enabled, role = Role.Button, onClick = actions.onOpenPrivacy),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.common_about_privacy),
                    modifier = Modifier.weight(1f),
                    color = privacyColor,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // While the entry is disabled, an explicit pending label says so.
                if (!enabled) {
                    Text(
                        stringResource(R.string.common_settings_about_privacy_pending),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Logout entry; disabled while the session is busy, with the session message
 * shown below it.
 */
@Composable
private fun LogoutButton(session: SessionUi, actions: SettingsActions) {
    // While session.busy is true the button is disabled, so onAskLogout cannot fire again until
    // the session finishes.
    TextButton(
        onClick = actions.onAskLogout,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = EvoSpacing.minTouchTarget),
        enabled = !session.busy,
    ) { Text(stringResource(R.string.common_account_logout)) }
    // The message is shown in the error colour directly under the button and disappears when the
    // session clears it to null.
    session.message?.let {
        Text(it.asString(), color = MaterialTheme.colorScheme.error)
    }
}

/** Logout confirmation; dismissing the dialog cancels. */
@Composable
fun LogoutDialog(onConfirm: () -> Unit, onCancel: () -> Unit) {
    // onDismissRequest maps to onCancel, so a back press or a tap outside the dialog never logs
    // out. Only the text button in the dismiss slot calls onConfirm, and the confirm slot holds
    // the cancel action.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            // The filled button keeps the session; logging out is the text button.
            Button(
                onClick = onCancel,
                modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
            ) { Text(stringResource(R.string.common_dialog_cancel)) }
        },
        dismissButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.heightIn(min = EvoSpacing.minTouchTarget),
            ) { Text(stringResource(R.string.common_account_logout)) }
        },
        title = { Text(stringResource(R.string.common_account_logout_confirm_title)) },
        text = { Text(stringResource(R.string.common_account_logout_confirm_message)) },
    )
}
