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
            "tap Personal", "tap Sign in", "browser", "tap Settings", "tap Download updates automatically",
            "tap Check now", "screen",
            "release 1.0.0", "tap Check now", "screen",
            "release 1.0.1", "wait 6h", "screen",
            "tap Download now", "screen",
        )
        assertTrue(out.step(7), "The app is up to date." in out.step(7))
        // "Check now" downloads even with auto download off; the release stand-in cannot sign with the pinned release key.
        val refused = "The update could not be verified and was not kept."
        assertTrue(out.step(9), "[release] sent evo-rag-1.0.0.apk" in out.step(9) && refused in out.step(10))
        assertFalse("the refused download is removed", cached.exists())
        // The 6-hour check follows the auto download switch (off): it only tells.
        val available = out.step(13)
        assertTrue(available, "Version 1.0.1 is available." in available && "[Download now]" in available)
        assertFalse(out.step(12), "sent evo-rag-1.0.1.apk" in out.step(12))
        val downloaded = out.step(14) + out.after("screen")
        assertTrue(downloaded, "sent evo-rag-1.0.1.apk" in downloaded && refused in downloaded && "Download now" !in out.after("screen"))
    }
}
