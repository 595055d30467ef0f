package com.dalvitro.evorag.update

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.dalvitro.evorag.AppRun
import com.dalvitro.evorag.MainActivity
import com.dalvitro.evorag.R
import com.dalvitro.evorag.settings.BuildChannel
import com.dalvitro.evorag.settings.UpdateSettings
import com.dalvitro.evorag.text.UiText
import com.dalvitro.evorag.text.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.StandIns
import java.io.File
import java.time.Duration
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.ExecutorService
import com.dalvitro.evorag.settings.UpdateStatus as Screen

/** A release signed by a test key, handed to the check through [UpdateOptions]; then installed as MainActivity does. */
class UpdateInstallTest : AppRun() {
    /**
     * Kept so close can tear the activity down after the test.
     */
    private var launched: ActivityController<MainActivity>? = null

    /** Compose's snapshot and frame dispatch live for the JVM: work left queued would stall later tests. */
    @After
    fun close() {
        // Teardown errors are swallowed so the main looper is still drained.
        runCatching { launched?.pause()?.stop()?.destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun verifiedReleaseIsReadyAndInstalledOncePerVersion() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so auto install is already on when the activity starts.
        app.getSharedPreferences("evo_rag_settings", Context.MODE_PRIVATE).edit().putString("update.auto_install", "true").commit()
        // Frames wait for the clock, as under the start's host.
        ShadowChoreographer.setPaused(true)
        StandIns.start()
        StandIns.release("1.0.0-dev.1") // the app's own check at launch finds nothing newer
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched = it }.get()
        // Waits for an empty task on updateIo, then idles the main looper so results posted back
        // are handled before the check below.
        ReflectionHelpers.getField<ExecutorService>(activity, "updateIo").submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()

        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        StandIns.release("1.0.2", signer = keys)
        val deps = HttpUpdateDeps(File(app.cacheDir, "updates"))
        // autoDownload is off, yet with userInitiated set the status is Downloaded and the
        // callback runs once. trustedKeys is replaced by the key that signed this release.
        val options = UpdatePolicy.options("https://alpha-download.example", BuildChannel.DEV, UpdateSettings(autoDownload = false),
            "1.0.0-dev.413", userInitiated = true)!!.copy(trustedKeys = listOf(Base64.getEncoder().encodeToString(keys.public.encoded)))
        var downloading = 0
        val status = UpdateRunner(deps) { deps.clear() }.run(options) { downloading++ }
        val path = (status as UpdateStatus.Downloaded).path
        assertEquals(ScreenUpdate(Screen.READY, "1.0.2"), UpdatePolicy.toScreen(status))
        assertEquals(1, downloading)
        assertTrue(UpdatePolicy.canInstall(BuildChannel.DEV, status, File(path).isFile))

        // MainActivity's handling of a result: DEV with auto install on opens the installer once per version.
        fun result(s: UpdateStatus) = ReflectionHelpers.callInstanceMethod<Unit>(activity, "onUpdateResult", ClassParameter.from(UpdateStatus::class.java, s))
        fun opened() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // Drains activities started earlier so only those from the calls below are counted.
        opened()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The same Downloaded status handled twice opens one installer: an ACTION_VIEW of the APK
        // through a content URI with read permission granted.
        result(status)
        result(status)
        val install = opened().single()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.dalvitro.evorag.updates/updates/evo-rag-update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Without the permission to request installs the installer stays closed and the note shows.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // A newer version with the permission off opens nothing and sets the note.
        // UpdateInstaller.open reports NEEDS_PERMISSION directly.
        result(UpdateStatus.Downloaded("1.0.3", path))
        assertEquals(emptyList<Intent>(), opened())
        assertEquals(text(R.string.rag_update_install_permission), ReflectionHelpers.callInstanceMethod<UiText?>(activity, "getUpdateNote"))
        assertEquals(UpdateInstaller.Result.NEEDS_PERMISSION, UpdateInstaller.open(activity, path))
    }
}
