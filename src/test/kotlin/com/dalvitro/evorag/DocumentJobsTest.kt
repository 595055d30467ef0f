/*
 * Drives the app through AppRun.play with scripted step strings and checks the text that each
 * "screen" step printed, taken in order by screens(). Uploads, library paging and deletion, search
 * paging and the offline queue all run after the shared signIn steps. Two tests build their steps
 * as a sequence, so that code between two yields runs mid-session and stores documents directly
 * through HttpSearchApi with the token the app saved. StandIns.log is read to see what the backend
 * recorded. The last test counts live JVM threads across repeated activity lifecycles.
 */
package com.dalvitro.evorag

import android.os.Looper
import com.dalvitro.evorag.search.HttpSearchApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StandIns
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** Jobs 5–8: upload, library, search and the connection queue, signed in, against the stand-ins. */
@Config(qualifiers = "w411dp-h4000dp-xhdpi") // a tall screen shows whole lists without scrolling
class DocumentJobsTest : AppRun() {
    /**
     * Gives each test a fresh directory for the files it picks, and JUnit deletes it after the
     * test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * After the browser completes sign-in, Library is opened so that the upload steps act on its
     * screen.
     */
    private val signIn = arrayOf("tap Personal", "tap Sign in", "browser", "tap Library")

    /**
     * Writes [text] into a file under tmp and returns it, so that a pick step can name its path.
     */
    private fun file(name: String, text: String) = File(tmp.root, name).apply { writeText(text) }

    /**
     * With the default empty title, the type step leaves the optional Title field blank, which is
     * the case checked at the stored-name assertion below.
     */
    private fun upload(file: File, title: String = "") =
        arrayOf("tap Choose file", "pick $file", "type Title (optional) = $title", "tap Upload")

    /**
     * Splits at each line starting with "> " and keeps only screen steps, so s[0] is the first
     * screen dump; text before the first marker never starts with "screen" and is dropped.
     */
    private fun Output.screens() = text.split(Regex("(?m)^> ")).filter { it.startsWith("screen") }

    @Test
    fun uploadReportsEachOutcomeAndTheListShowsTheDocuments() {
        val notes = file("upjob-notes.txt", "The upjob walrus sleeps on the ice.\n")
        val guide = file("upjob-guide.md", "# Tusks\n\nThe upjob walrus has long tusks.\n")
        // setLength makes a sparse file of 20 × 1024 × 1024 + 1 = 20,971,521 bytes, one byte past
        // the 20 MB limit, without writing any content.
        val big = File(tmp.root, "upjob-big.txt").apply { RandomAccessFile(this, "rw").use { it.setLength(20L * 1024 * 1024 + 1) } }
        // Only entries after this index are checked below, so anything logged before this test
        // started is ignored.
        val before = StandIns.log.size
        // s[0]–s[4] follow the five uploads (notes, guide, notes again, empty, big), and s[5] is
        // the library after switching to Search and back.
        val s = play(
            *signIn, *upload(notes), "screen", *upload(guide, "Walrus guide"), "screen", *upload(notes), "screen",
            *upload(file("upjob-empty.txt", "")), "screen", *upload(big), "screen", "tap Search", "tap Library", "screen",
        ).screens()
        // The two successful uploads are joined, so the message may appear on either screen.
        assertShows(s[0] + s[1], "Uploaded. The document is being indexed.")
        assertShows(s[2], "This document is already in your library.")
        assertShows(s[3], "The file is empty.")
        assertShows(s[4], "The file is too large (20 MB at most).") // the app's own text, not the stand-in's
        // A blank title stores the file name.
        val stored = StandIns.log.drop(before).filter { "stored" in it }.map { it.substringAfter('"').substringBefore('"') }
        // Exactly two names means the repeated, empty and oversized uploads stored nothing; each
        // name is the first quoted text on a "stored" log line.
        assertEquals(listOf("upjob-notes.txt", "Walrus guide"), stored)
        for (doc in listOf("Walrus guide\nMarkdown", "upjob-notes.txt\nText")) {
            // Each entry needs its title, type, status and an upload date starting with a
            // four-digit year on consecutive lines.
            assertTrue(s[5], Regex("$doc\nIndexed\nUploaded \\d{4}-\\d\\d-").containsMatchIn(s[5]))
        }
    }

    @Test
    fun libraryLoadsMoreOnceAndDeletesAfterConfirmation() {
        // Steps are pulled lazily, so the code after the first yieldAll runs only once the browser
        // step has completed sign-in and a token is stored.
        val s = play(sequence {
            yieldAll(listOf("tap Organization", "tap Sign in", "browser"))
            // More documents than one page, stored straight at the stand-in with the app's token.
            val token = AppServices.tokens(RuntimeEnvironment.getApplication()).load()!!.accessToken
            val api = HttpSearchApi("https://org-api.example", { token })
            // Twenty-one titles, libjob01 to libjob21, with %02d padding, one more than the first
            // page holds according to the checks on s[0] and s[1].
            for (i in 1..21) api.upload("libjob%02d".format(i), "libjob$i.txt", "Shelf $i\n".toByteArray())
            // s[0] is the first page, s[1] is after More results, s[2] is the delete dialog, s[3]
            // is after Cancel, and s[4] is after the confirmed delete.
            yieldAll(listOf("tap Library", "screen", "tap More results", "screen", "tap Delete libjob01", "screen"))
            yieldAll(listOf("tap Cancel", "screen", "tap Delete libjob01", "tap Delete", "screen"))
        }).screens()
        assertShows(s[0], "libjob02", "[More results]")
        assertShows(s[1], "libjob01\nText\nIndexed")
        assertShows(s[2], "--- dialog ---\nDelete document?\nlibjob01 will be removed from your library.\n[Cancel]\n[Delete]")
        assertShows(s[3], "[Delete libjob01]")
        // libjob01 is off the first page, More results disappears once the last page is loaded,
        // Cancel closes the dialog, and Delete removes the entry.
        assertFalse(s.toString(), "libjob01" in s[0] || "More results" in s[1] || "dialog" in s[3] || "libjob01" in s[4])
        // The confirmed delete has to be the last call the backend logged, naming a document id.
        assertTrue(StandIns.log.last(), StandIns.log.last().matches(Regex("\\[backend] deleted doc-\\d+")))
    }

    @Test
    fun searchShowsHitsCoverageAndMore() {
        val pond = file("srchjob-pond.md", "# Herons\n\nThe srchjob heron waits by the reeds.\n")
        // Twenty-five paragraphs separated by blank lines, each containing srchlamp, so one query
        // has 25 hits: 20 on the first page and 5 more.
        val many = file("srchjob-many.txt", (1..25).joinToString("\n\n") { "Passage $it holds one srchlamp." })
        val s = play(
            *signIn, *upload(pond, "Pond notes"), *upload(many), "tap Search", "type Search query = srchjob heron", "tap Find",
            "screen", "type Search query = srchlamp", "tap Find", "screen", "tap More results", "screen",
            "type Search query =", "tap Find", "screen", "type Search query = srchnowhere", "tap Find", "screen",
        ).screens()
        // A hit shows the document title, then its heading and page, then the passage.
        assertShows(s[0], "Pond notes\nHerons · Page 1\nThe srchjob heron waits by the reeds.")
        assertShows(s[1], "Showing the best 20 passages; more are available.", "Passage 20 holds", "[More results]")
        // Passage 1 still shows after More results, so the next page is appended to the hits
        // already shown rather than replacing them.
        assertShows(s[2], "Passage 1 holds", "Passage 25 holds one srchlamp.")
        assertFalse(s[1] + s[2], "Passage 21 holds" in s[1] || "More results" in s[2])
        // A blank query does nothing: the same hits below the emptied field.
        assertEquals(s[2].substringAfter("[Find]"), s[3].substringAfter("[Find]"))
        assertShows(s[4], "No results")
    }

    @Test
    fun connectionQueueWaitsOfflineAndCancels() {
        val doc = file("queuejob.txt", "The queuejob puffin nests on cliffs.\n")
        // s[0] comes right after Find while offline, s[1] after 2s, s[2] on reconnect, s[3] 1s
        // later, s[4] after cancelling a second queued search, and s[5] after reconnecting for 2s.
        val s = play(
            *signIn, *upload(doc), "tap Search", "network off", "type Search query = queuejob puffin", "tap Find", "screen",
            "wait 2s", "screen", "network on", "screen", "wait 1s", "screen",
            "network off", "tap Find", "wait 2s", "tap Cancel queued", "screen", "network on", "wait 2s", "screen",
        ).screens()
        // The offline status is not shown at once; it appears only after the two-second wait in
        // s[1].
        assertFalse(s[0], "Offline" in s[0])
        assertShows(s[1], "Offline · 1 waiting\n[Cancel queued]")
        assertShows(s[2], "Connected", "nests on cliffs")
        assertShows(s[3], "nests on cliffs")
        assertShows(s[4] + s[5], "Search your documents")
        // The Connected note is gone a second later, and the cancelled search never runs after
        // reconnecting: neither s[4] nor s[5] shows Offline or its hit.
        assertFalse(s.toString(), "Connected" in s[3] || (s[4] + s[5]).contains(Regex("Offline|nests on cliffs")))
    }

    @Test
    fun aRecreatedScreenReusesTheNetworkThreads() {
        // Signing in once stores a token, so every MainActivity built below starts signed in.
        play(*signIn)
        fun threads() = Thread.getAllStackTraces().keys.count { it.isAlive }
        // Signed in, each new screen asks /api/me on a network thread as it starts.
        fun recreate() {
            // Takes a new activity through create, start and resume, then pause, stop and destroy.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
            // Compose's frames live for the JVM: work left queued would stall later tests.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // The baseline is taken after four warm-up screens, so threads that are created once and
        // then kept are already counted in it.
        repeat(4) { recreate() }
        val before = threads()
        repeat(6) { recreate() }
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 50 ms for up to 5 s to let finishing threads end. If each of the six screens
        // kept one thread, six would remain, above the allowed two.
        while (threads() - before >= 3 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue("${threads() - before} more threads", threads() - before < 3)
    }
}
