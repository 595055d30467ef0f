/*
 * Tests the pure decisions UpdatePolicy makes around an app update: which options an update check
 * gets, which screen state each update status shows, when to notify about a version, and when a
 * downloaded file may be installed by hand or automatically. Each test calls UpdatePolicy directly
 * with a build channel, an UpdateSettings value and an UpdateStatus, and checks the result. The
 * two fixtures are shared: settings with every switch off, and one downloaded 1.2.0 status.
 */
package com.dalvitro.evorag.update

import com.dalvitro.evorag.settings.BuildChannel
import com.dalvitro.evorag.settings.UpdateSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.dalvitro.evorag.settings.UpdateStatus as Screen

class UpdatePolicyTest {
    /**
     * Every switch is off, so a test turns on only the one it checks with copy().
     */
    private val off = UpdateSettings(autoDownload = false, autoInstall = false, notify = false)
    private val downloaded = UpdateStatus.Downloaded("1.2.0", "/cache/updates/evo-rag-update.apk")

    @Test
    fun optionsDownloadWhenAutoOrAsked() {
        // A blank URL gives no options at all, even when the user asked for the check.
        assertNull(UpdatePolicy.options(" ", BuildChannel.DEV, off, "1.0.0", userInitiated = true))
        // Default settings on the release channel, not user-initiated, still yield download =
        // true.
        val auto = UpdatePolicy.options("https://u.example", BuildChannel.RELEASE, UpdateSettings(), "1.0.0", false)
        assertEquals(UpdateOptions("https://u.example", BuildChannel.RELEASE, "1.0.0", download = true), auto)
        assertEquals("the pinned release key", ReleaseSign.PUBLIC_KEYS_B64, auto!!.trustedKeys)
        // With every switch off, download follows userInitiated alone: false here, true on the
        // next line.
        assertFalse(UpdatePolicy.options("https://u.example", BuildChannel.DEV, off, "1.0.0", false)!!.download)
        assertTrue(UpdatePolicy.options("https://u.example", BuildChannel.DEV, off, "1.0.0", true)!!.download)
    }

    @Test
    fun screenShowsEachOutcome() {
        // Only Available and Downloaded carry a version onto the screen; a VerifyFailed status
        // shows no reason.
        assertEquals(ScreenUpdate(Screen.UP_TO_DATE), UpdatePolicy.toScreen(UpdateStatus.None))
        assertEquals(ScreenUpdate(Screen.AVAILABLE, "1.2.0"), UpdatePolicy.toScreen(UpdateStatus.Available("1.2.0")))
        assertEquals(ScreenUpdate(Screen.READY, "1.2.0"), UpdatePolicy.toScreen(downloaded))
        assertEquals(ScreenUpdate(Screen.VERIFY_FAILED), UpdatePolicy.toScreen(UpdateStatus.VerifyFailed(VerifyFailReason.HASH_MISMATCH)))
        assertEquals(ScreenUpdate(Screen.NETWORK_FAILED), UpdatePolicy.toScreen(UpdateStatus.NetworkFailed))
    }

    @Test
    fun notifyOncePerVersionWithPermission() {
        val on = off.copy(notify = true)
        // A last-notified version that differs ("1.1.0") still notifies; the same version (next
        // lines) gives null.
        assertEquals("1.2.0", UpdatePolicy.notifyVersion(UpdateStatus.Available("1.2.0"), on, true, "1.1.0"))
        assertEquals("1.2.0", UpdatePolicy.notifyVersion(downloaded, on, true, null))
        assertNull("already notified", UpdatePolicy.notifyVersion(downloaded, on, true, "1.2.0"))
        assertNull("notify off", UpdatePolicy.notifyVersion(downloaded, off, true, null))
        assertNull("no permission", UpdatePolicy.notifyVersion(downloaded, on, false, null))
        // Statuses without a version, None and VerifyFailed, never yield a version to notify.
        assertNull(UpdatePolicy.notifyVersion(UpdateStatus.None, on, true, null))
        assertNull(UpdatePolicy.notifyVersion(UpdateStatus.VerifyFailed(VerifyFailReason.SIGNATURE_INVALID), on, true, null))
    }

    @Test
    fun installOnlyAVerifiedFileAndAutoOnlyOnDev() {
        assertTrue(UpdatePolicy.canInstall(BuildChannel.RELEASE, downloaded, fileExists = true))
        assertFalse("file gone", UpdatePolicy.canInstall(BuildChannel.DEV, downloaded, fileExists = false))
        assertFalse(UpdatePolicy.canInstall(BuildChannel.DEV, UpdateStatus.Available("1.2.0"), true))
        // A null status cannot be installed even when a file exists.
        assertFalse(UpdatePolicy.canInstall(BuildChannel.DEV, null, true))

        val auto = off.copy(autoInstall = true)
        assertTrue(UpdatePolicy.shouldAutoInstall(BuildChannel.DEV, auto, downloaded))
        assertFalse(UpdatePolicy.shouldAutoInstall(BuildChannel.RELEASE, auto, downloaded))
        assertFalse(UpdatePolicy.shouldAutoInstall(BuildChannel.DEV, off, downloaded))
        assertFalse(UpdatePolicy.shouldAutoInstall(BuildChannel.DEV, auto, UpdateStatus.Available("1.2.0")))
    }
}
