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
            "tap Download updates automatically", "release 1.0.1", "tap Check now", "screen",
            "tap Download now", "screen",
        )
        assertTrue(out.step(6), "The app is up to date." in out.step(6))
        val available = out.step(10)
        assertTrue(available, "Version 1.0.1 is available." in available && "[Download now]" in available)
        // The release stand-in cannot sign with the pinned release key.
        val refused = out.after("screen")
        assertTrue(refused, "The update could not be verified and was not kept." in refused && "Download now" !in refused)
        assertFalse("the cache is cleared", cached.exists())
    }
}
