package com.dalvitro.evorag

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubs.StandIns
import java.io.File

class AppUpdateTest : AppRun() {
    @Test
    fun checkAgainstTheReleaseServer() {
        StandIns.release("1.0.0-dev.400") // older than the app
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "updates/evo-rag-update.apk")
        cached.parentFile!!.mkdirs()
        cached.writeText("an earlier download")
        val out = play(
            "tap Personal", "tap Sign in", "browser", "tap Settings", "tap Check now", "screen",
            "release 1.0.0", "tap Check now", "screen",
            "tap Download updates automatically", "release 1.0.1", "tap Check now", "screen",
            "tap Download now", "screen",
        )
        assertTrue(out.step(6), "The app is up to date." in out.step(6))
        // With auto download on, the check downloads; the release stand-in cannot sign with the pinned release key.
        val refused = "The update could not be verified and was not kept."
        assertTrue(out.step(8), "[release] sent evo-rag-1.0.0.apk" in out.step(8) && refused in out.step(9))
        assertFalse("the refused download is removed", cached.exists())
        val available = out.step(13)
        assertTrue(available, "Version 1.0.1 is available." in available && "[Download now]" in available)
        val downloaded = out.step(14) + out.after("screen")
        assertTrue(downloaded, "sent evo-rag-1.0.1.apk" in downloaded && refused in downloaded && "Download now" !in out.after("screen"))
    }
}
