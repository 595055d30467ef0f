package com.dalvitro.evorag.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionManagerTest {
    /** A virtual clock: timers fire only when the test lets time pass. */
    private class Clock : Scheduler {
        private val timers = mutableListOf<Pair<Long, () -> Unit>>()
        var now = 0L
        override fun nowMillis() = now
        override fun schedule(delayMs: Long, task: () -> Unit): Cancelable =
            (now + delayMs to task).let { t -> timers += t; Cancelable { timers.remove(t) } }

        fun pass(ms: Long) {
            val end = now + ms
            while (true) {
                val next = timers.filter { it.first <= end }.minByOrNull { it.first } ?: break
                timers.remove(next)
                now = next.first
                next.second()
            }
            now = end
        }
    }

    private val clock = Clock()
    private var online = true
    private val ui = mutableListOf<ConnectionUi>()
    private val deferred = ArrayDeque<Runnable>()
    private var deferRuns = false
    private val manager = ConnectionManager(
        scheduler = clock,
        network = { online },
        random = { 0.0 },
        runner = { if (deferRuns) deferred.add(it) else it.run() },
        deliver = { it.run() },
        probe = { true },
        onUi = { ui += it },
    )

    private val banner get() = ui.lastOrNull() ?: ConnectionUi()

    private val log = mutableListOf<String>()

    /** Logs its runs; Done([name]) unless [retry]. */
    private fun task(name: String, retry: () -> Boolean = { false }) =
        { log += "ran $name"; if (retry()) Attempt.Retry else Attempt.Done(name) }

    @Test
    fun aWriteIsRefusedWhileLiveAndAReadReplacesTheLiveOne() {
        deferRuns = true
        val done = { v: String -> log += "done $v"; Unit }
        assertTrue(manager.submit("w", TaskKind.WRITE, task("w1"), done))
        assertFalse(manager.submit("w", TaskKind.WRITE, task("w2"), done))
        assertTrue(manager.submit("r", TaskKind.READ, task("r1"), done))
        assertTrue(manager.submit("r", TaskKind.READ, task("r2"), done))
        while (deferred.isNotEmpty()) deferred.removeFirst().run()
        assertEquals(listOf("ran w1", "done w1", "ran r1", "ran r2", "done r2"), log)
        deferRuns = false
        assertTrue(manager.submit("w", TaskKind.WRITE, task("w3"), done))
        assertEquals("done w3", log.last())
    }

    @Test
    fun retriesBackOffAfterAnImmediateFirstRetry() {
        val calls = mutableListOf<Long>()
        manager.submit("r", TaskKind.READ, task("r") { calls += clock.now; calls.size < 4 }, { log += "done" })
        assertEquals(listOf(0L, 0L), calls)
        clock.pass(999)
        assertEquals(2, calls.size)
        clock.pass(2_001)
        assertEquals(listOf(0L, 0L, 1_000L, 3_000L), calls)
        assertEquals("done", log.last())
        // A task that throws is dropped with onCancel.
        manager.submit<Unit>("x", TaskKind.READ, { error("bug") }, { }, onCancel = { log += "cancel x" })
        assertEquals("cancel x", log.last())
        // One that throws after retrying leaves no banner behind.
        var tries = 0
        manager.submit<Unit>("y", TaskKind.READ, { if (++tries < 3) Attempt.Retry else error("bug") }, { })
        clock.pass(5_000)
        assertEquals(3, tries)
        assertEquals(ConnectionUi(), banner)
    }

    @Test
    fun offlineWorkWaitsWithoutBackingOffAndRunsWhenTheNetworkReturns() {
        online = false
        manager.submit("r", TaskKind.READ, task("r"), { })
        clock.pass(60_000)
        online = true
        clock.pass(1_000) // the offline poll, not a grown backoff
        online = false
        manager.submit("s", TaskKind.READ, task("s"), { })
        online = true
        manager.kick() // a returning network wakes it at once
        assertEquals(listOf("ran r", "ran s"), log)
    }

    @Test
    fun bannerShowsAfterTwoSecondsAndFlashesConnectedOnRecovery() {
        online = false
        manager.submit("r", TaskKind.READ, task("r"), { }, cancellable = true)
        clock.pass(1_999)
        assertEquals(ConnectionUi(), banner)
        clock.pass(1)
        assertEquals(ConnectionUi(ConnectionStatus.OFFLINE, 1), banner)
        online = true
        manager.kick()
        assertEquals(ConnectionUi(ConnectionStatus.CONNECTED, 0), banner)
        clock.pass(1_000)
        assertEquals(ConnectionUi(), banner)
        // Failing while online shows reconnecting; a problem gone within 2 s never shows.
        var fail = true
        manager.submit("f", TaskKind.READ, task("f") { fail }, { })
        clock.pass(2_000)
        assertEquals(ConnectionStatus.RECONNECTING, banner.status)
        fail = false
        clock.pass(1_000)
        assertEquals(ConnectionStatus.CONNECTED, banner.status)
        clock.pass(1_000)
        ui.clear()
        online = false
        manager.submit("g", TaskKind.READ, task("g"), { })
        clock.pass(1_500)
        online = true
        manager.kick()
        clock.pass(5_000)
        assertEquals(listOf<ConnectionUi>(), ui) // nothing shown, no flash
    }

    @Test
    fun cancelQueuedDropsOnlyWaitingCancellableWork() {
        online = false
        manager.submit("a", TaskKind.READ, task("a"), { }, true) { log += "cancel a" }
        manager.submit("b", TaskKind.WRITE, task("b"), { }, false) { log += "cancel b" }
        clock.pass(2_000)
        manager.cancelQueued()
        assertEquals(ConnectionUi(ConnectionStatus.OFFLINE, 0), banner)
        online = true
        clock.pass(1_000)
        assertEquals(listOf("cancel a", "ran b"), log)
        // With nothing left waiting the banner goes at once, without the flash.
        online = false
        manager.submit("c", TaskKind.READ, task("c"), { }, true) { log += "cancel c" }
        clock.pass(2_000)
        manager.cancelQueued()
        assertEquals(ConnectionUi(), banner)
        online = true
        clock.pass(5_000)
        assertEquals("cancel c", log.last())
    }
}
