/*
 * Checks isCheckDue's six-hour spacing and UpdateCheckLog, which keeps the last check time and the
 * last notified version in a KeyValueStore. MemoryStore backs it and is also used by other tests
 * in the package.
 */
package com.dalvitro.evorag.update

import com.dalvitro.evorag.auth.KeyValueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateCheckLogTest {
    private val hour = 3_600_000L

    @Test
    fun checkDueAfterSixHours() {
        assertTrue("never checked", isCheckDue(null, 0L))
        assertFalse(isCheckDue(10 * hour, 10 * hour))
        // Not due at 16 h minus 1 ms after a check at 10 h, due at exactly 16 h. A time before the
        // last check is due too.
        assertFalse(isCheckDue(10 * hour, 16 * hour - 1))
        assertTrue(isCheckDue(10 * hour, 16 * hour))
        assertTrue("clock set back", isCheckDue(10 * hour, 10 * hour - 1))
    }

    @Test
    fun logPersistsCheckAndNotifiedVersion() {
        val store = MemoryStore()
        val log = UpdateCheckLog(store)
        assertNull(log.lastChecked())
        assertNull(log.lastNotified())
        log.markChecked(1_700_000_000_000L)
        log.markNotified("1.2.0")
        val again = UpdateCheckLog(store)
        assertEquals(1_700_000_000_000L, again.lastChecked())
        assertEquals("1.2.0", again.lastNotified())
        // A value that does not parse as a time, or a blank version, reads back as null.
        store.values.replaceAll { _, _ -> " " }
        assertNull("unreadable time", again.lastChecked())
        assertNull("blank version", again.lastNotified())
    }
}

internal class MemoryStore : KeyValueStore {
    /**
     * values is exposed so tests can corrupt stored entries. puts counts put calls, not keys.
     */
    val values = LinkedHashMap<String, String>()
    var puts = 0
    override fun get(key: String) = values[key]
    override fun put(values: Map<String, String>) { puts++; this.values.putAll(values) }
    override fun remove(keys: Set<String>) { keys.forEach(values::remove) }
}
