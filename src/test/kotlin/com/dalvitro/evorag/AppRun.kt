package com.dalvitro.evorag

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import stubs.HostRun
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/**
 * Base of the job tests: runs MainActivity through the start's host (stubs/Host.kt) against the
 * stand-ins, with the same sandbox settings as the start, and returns what the steps printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppRun {
    /** AppServices keeps its stores for the process; each test starts a new app. */
    @Before
    fun newProcess() {
        for (name in listOf("tokenStore", "controller", "pushRegistrar")) {
            AppServices::class.java.getDeclaredField(name).apply { isAccessible = true }.set(AppServices, null)
        }
    }

    /** Launches the app, plays [steps] and returns the output. */
    fun play(vararg steps: String): Output = play(steps.asSequence())

    /** Plays [steps] as the host asks for them, so code between two steps runs between them. */
    fun play(steps: Sequence<String>): Output {
        val bytes = ByteArrayOutputStream()
        val out = PrintStream(bytes, true, "UTF-8")
        val stdout = System.out
        System.setOut(out)
        try {
            HostRun(out, File("target")).play(steps)
        } finally {
            System.setOut(stdout)
        }
        return Output(bytes.toString("UTF-8").also(::print))
    }

    protected fun assertShows(screen: String, vararg shown: String) = shown.forEach { assertTrue("$it in\n$screen", it in screen) }

    class Output(val text: String) {
        /** What the [n]th step (from 1) printed. */
        fun step(n: Int): String = text.split(Regex("(?m)^> ")).getOrElse(n) { "" }

        /** What the last step starting with [prefix] printed. */
        fun after(prefix: String): String =
            text.split(Regex("(?m)^> ")).lastOrNull { it.startsWith(prefix) } ?: error("no step $prefix")
    }
}
