/*
 * Checks that UpdatePrefsStore writes the three update switches in a single store put and that a
 * new instance reads them back. Stored values of "TRUE" or "1" make load fall back to the
 * UpdateSettings defaults: autoDownload and notify on, autoInstall off.
 */
package com.dalvitro.evorag.settings

import com.dalvitro.evorag.update.MemoryStore
import org.junit.Assert.assertEquals
import org.junit.Test

class UpdatePrefsStoreTest {
    @Test
    fun switchesPersistAndBadValuesFallBack() {
        val store = MemoryStore()
        val prefs = UpdatePrefsStore(store)
        assertEquals(UpdateSettings(autoDownload = true, autoInstall = false, notify = true), prefs.load())
        val changed = UpdateSettings(autoDownload = false, autoInstall = true, notify = false)
        prefs.save(changed)
        assertEquals("one write", 1, store.puts)
        assertEquals(changed, UpdatePrefsStore(store).load())
        store.values.replaceAll { _, _ -> "TRUE" }
        assertEquals(UpdateSettings(), prefs.load())
        store.values.replaceAll { _, _ -> "1" }
        assertEquals(UpdateSettings(), prefs.load())
    }
}
