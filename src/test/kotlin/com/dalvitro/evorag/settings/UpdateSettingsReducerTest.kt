/*
 * Checks UpdateSettingsReducer on SettingsUi: the auto-download and auto-install toggles change
 * only their own switch, while notify is tied to the notification permission.
 */
package com.dalvitro.evorag.settings

import org.junit.Assert.assertEquals
import org.junit.Test

class UpdateSettingsReducerTest {
    private val off = SettingsUi(UpdateSettings(autoDownload = false, autoInstall = false, notify = false))

    @Test
    fun togglesChangeOnlyTheirSwitch() {
        assertEquals(UpdateSettings(true, false, false), UpdateSettingsReducer.toggleAutoDownload(off, true).update)
        assertEquals(UpdateSettings(false, true, false), UpdateSettingsReducer.toggleAutoInstall(off, true).update)
    }

    @Test
    fun notifyNeedsThePermission() {
        val denied = off.copy(notifyDenied = true)
        // toggleNotify returns the new state paired with whether to request the permission.
        // Enabling without the permission keeps notify off, returns notifyDenied to the fixture's
        // value and asks. With the permission, notify turns on and nothing is requested. Disabling
        // here asks nothing.
        assertEquals("asks first, stays off", off to true, UpdateSettingsReducer.toggleNotify(denied, true, permissionGranted = false))
        val on = off.copy(update = off.update.copy(notify = true))
        assertEquals(on to false, UpdateSettingsReducer.toggleNotify(denied, true, permissionGranted = true))
        assertEquals(off to false, UpdateSettingsReducer.toggleNotify(on, false, permissionGranted = false))

        // A grant turns notify on. A refusal turns it off and sets notifyDenied.
        assertEquals(on, UpdateSettingsReducer.permissionResult(denied, granted = true))
        assertEquals(denied, UpdateSettingsReducer.permissionResult(on, granted = false))
    }

    @Test
    fun reconcileDropsNotifyWithoutPermission() {
        val on = off.copy(update = off.update.copy(notify = true), notifyDenied = true)
        // reconcile turns notify off when the permission is missing but leaves notifyDenied as it
        // was. With the permission, the state comes back equal.
        assertEquals(off.copy(notifyDenied = true), UpdateSettingsReducer.reconcile(on, permissionGranted = false))
        assertEquals(on, UpdateSettingsReducer.reconcile(on, permissionGranted = true))
    }
}
