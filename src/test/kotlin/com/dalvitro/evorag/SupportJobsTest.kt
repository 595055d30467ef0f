/*
 * Plays the report form, push notifications, back navigation and the about and privacy links
 * through AppRun, checking steps by their index. Images are generated with ImageIO into temporary
 * directories. The push test uses a sequence to store a document from outside the app while the
 * session runs. assertLacks checks that text is absent.
 */
package com.dalvitro.evorag

import com.dalvitro.evorag.search.ApiResult
import com.dalvitro.evorag.search.HttpSearchApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.Random
import javax.imageio.ImageIO

/** Report a problem, push, back navigation and about/privacy, run as the user runs them. */
class SupportJobsTest : AppRun() {
    /**
     * The opposite of assertShows: fails if any of [absent] appears.
     */
    private fun assertLacks(screen: String, vararg absent: String) = absent.forEach { assertFalse("$it in\n$screen", it in screen) }

    /** A PNG or JPEG of [size]² pixels: a gradient, or noise that JPEG cannot squeeze. */
    private fun image(dir: File, name: String, size: Int, noise: Boolean = false): File {
        // A fixed seed gives the same noise on every run, so the size check on the JPEG stays
        // stable.
        val random = Random(7)
        val pixels = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        // The gradient puts x in the red channel and y in the blue one; for example, x = 3 and y =
        // 5 give 0x030005.
        for (y in 0 until size) for (x in 0 until size) pixels.setRGB(x, y, if (noise) random.nextInt() else x shl 16 or y)
        // The format follows [noise], not the file name.
        return File(dir, name).also { ImageIO.write(pixels, if (noise) "jpeg" else "png", it) }
    }

    @Test
    fun reportIsSentWithKindTitleBodyAndImages() {
        val dir = Files.createTempDirectory("report-images").toFile()
        val jpeg = image(dir, "photo.jpg", 1400, noise = true)
        // Random noise compresses poorly, so a 1400 × 1400 JPEG comes out above 1 MiB; this check
        // makes sure the test really attaches a large image.
        assertTrue(jpeg.length() > 1024 * 1024)
        val text = File(dir, "notes.txt").apply { writeText("not an image") }
        // Step 6 is the form before typing, step 8 after typing, step 11 after the mixed pick,
        // step 14 after the second pick, and step 17 after sending.
        val out = play(
            "tap Sign in", "browser", "tap Settings", "tap Report a problem", "tap Improvement", "screen",
            "type Message = Search stalls on quokka scans\\nIt spins for a minute.", "screen",
            "tap Attach screenshots", "pick ${image(dir, "small.png", 40)} $jpeg $text", "screen",
            "tap Attach screenshots", "pick ${image(dir, "two.png", 20)} ${image(dir, "three.png", 20)}", "screen",
            "tap Remove two.png", "tap Send", "screen",
        )
        assertShows(out.step(6), "(x) Improvement", "[Send] (disabled)")
        // "[Send]" followed directly by a line break means the button no longer carries
        // "(disabled)".
        assertShows(out.step(8), "[Send]\n")
        // The text file is refused with a message, while both images in the same pick are kept.
        assertShows(out.step(11), "small.png", "photo.jpg", "Only PNG, JPEG or WebP images can be attached.")
        // The three places are full, so the limit message shows and Attach screenshots is
        // disabled.
        assertShows(out.step(14), "two.png", "You can attach up to 3 screenshots.", "[Attach screenshots] (disabled)")
        // After two.png is removed, two images are sent; the title is the message's first line,
        // and the body is the whole message.
        assertShows(out.step(16), "filed: improvement \"Search stalls on quokka scans\" (2 images) body \"Search stalls on quokka scans\\nIt spins for a minute.\"")
        assertShows(out.step(17), "Thank you! Your report was sent.", "[OK]")
        // After sending, only the thank-you message remains; the form and its attachments are
        // gone.
        assertLacks(out.step(17), "[Send]", "[Cancel]", "two.png")
    }

    @Test
    fun pushNotifiesOnlyWhenAllowedAndItsTapReloadsTheLibrary() {
        val push = "push type=document_processed documentId=doc-quokka status=indexed"
        // Step 8 is the library before the outside upload, steps 10–13 send a push and tap its
        // notification, steps 15–17 send a push with notify off, and steps 18–22 send one after
        // sign-out.
        val out = play(sequence {
            yieldAll(listOf("tap Sign in", "browser", "push-token quokka-push-device", "tap Settings", "tap Notify me about updates", "permission allow", "tap Library", "screen"))
            // Another device of the same user stores a document the loaded list does not show yet.
            val token = AppServices.tokens(RuntimeEnvironment.getApplication()).load()!!.accessToken
            // The progress callback is ignored.
            val stored = HttpSearchApi("https://alpha-search.example", { token }).upload("Quokka field notes", "quokka-notes.txt", "Quokkas hop through the field notes.".toByteArray()) { _, _ -> }
            assertTrue(stored is ApiResult.Ok)
            yieldAll(listOf("tap Search", push, "notifications", "tap-notification 1", "screen", "tap Settings", "tap Notify me about updates", push, "notifications"))
            yieldAll(listOf("tap Notify me about updates", "tap Sign out", "tap Sign out", push, "notifications"))
        })
        assertShows(out.step(3), "[backend] device token quokka-push-device registered for alice")
        // The outside upload runs before step 9 is printed, so its backend log line falls inside
        // step 8; cutting at "[backend]" keeps only the screen.
        assertLacks(out.step(8).substringBefore("[backend]"), "Quokka field notes")
        // With notify on and permission allowed, the push posts a notification.
        assertShows(out.step(11), "1. Evo RAG — A document is ready to search.")
        // Tapping the notification opens the Library, reloaded so that it lists the document
        // stored from outside.
        assertShows(out.step(13), "[Library] (selected)", "Quokka field notes")
        // Step 15 turned notify off, so the push at step 16 posts nothing.
        assertShows(out.step(17), "(no notifications)")
        // Notify is on again, and the confirmed sign-out unregisters the device token.
        assertShows(out.step(20), "[backend] device token quokka-push-device removed")
        // After sign-out, a push posts nothing even though notify is on.
        assertShows(out.step(22), "(no notifications)")
    }

    @Test
    fun backReturnsToSearchThenHintsAndExitsWithinTwoSeconds() {
        // Step 5 is after backing out of Library, step 9 after backing out of Settings and
        // pressing back again, step 11 after 3 s, and steps 12–14 are two more backs.
        val out = play(
            "tap Sign in", "browser", "tap Library", "back", "screen", "tap Settings", "back", "back", "screen",
            "wait 3s", "screen", "back", "screen", "back",
        )
        val hint = "Press back again to exit"
        assertShows(out.step(5), "[Search] (selected)")
        assertLacks(out.step(5), hint)
        // Back from Settings returns to Search, and a second back there shows the exit hint.
        assertShows(out.step(9), "[Search] (selected)", hint)
        // After 3 s, past the two-second window, the hint is gone.
        assertLacks(out.step(11), hint)
        // The first back after the window closed prints nothing else: it does not finish and only
        // shows the hint again at step 13.
        assertEquals("back", out.step(12).trim())
        assertShows(out.step(13), hint)
        // A second back within the window finishes the activity.
        assertEquals("back\nfinished", out.step(14).trim())
    }

    @Test
    fun aboutShowsVersionAndLicencesAndPrivacyFollowsTheProfile() {
        // Step 1 is privacy before sign-in, step 7 is Settings under Organization, steps 8–11 open
        // and close the licences dialog, and step 12 is privacy again.
        val out = play(
            "tap Privacy policy", "back", "tap Organization", "tap Sign in", "browser", "tap Settings", "screen",
            "tap Open source licences", "screen", "tap OK", "screen", "tap Privacy policy",
        )
        // Before sign-in, the privacy link goes to the default profile's docs host.
        assertShows(out.step(1), "opened: android.intent.action.VIEW https://alpha-docs.example/privacy")
        // The about entry shows the version name and the build number.
        assertShows(out.step(7), "Version 1.0.0-dev.413 (build 413)", "[Open source licences]")
        assertShows(out.step(9), "--- dialog ---", "Firebase Cloud Messaging: Apache License 2.0")
        // OK closes the licences dialog.
        assertLacks(out.step(11), "--- dialog ---")
        // Under the Organization profile, the privacy link opens a different docs host.
        assertShows(out.step(12), "opened: android.intent.action.VIEW https://beta-docs.example/privacy")
    }
}
