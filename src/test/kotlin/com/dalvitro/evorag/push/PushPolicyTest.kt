/*
 * Checks the policy deciding whether a processed-document push shows a notification, which text it
 * shows, and whether tapping the notification opens the library.
 */
package com.dalvitro.evorag.push

import com.dalvitro.evorag.R
import com.dalvitro.evorag.text.UiText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PushPolicyTest {
    @Test
    fun aNotificationNeedsSignInTheSwitchAndThePermission() {
        val indexed = DocumentProcessed("doc-1", DocumentStatus.INDEXED)
        // The arguments after the message are, in order, signed in, the notification switch and
        // the permission; the text depends on the status alone.
        assertEquals(UiText.Res(R.string.rag_push_indexed), PushPolicy.notificationText(indexed, true, true, true))
        // A failure with an empty document id still gets the failure text.
        assertEquals(UiText.Res(R.string.rag_push_failed), PushPolicy.notificationText(DocumentProcessed("", DocumentStatus.FAILED), true, true, true))
        // Each triple turns off exactly one of the three conditions, and any one of them being
        // false suppresses the notification.
        for ((signedIn, notifyOn, granted) in listOf(Triple(false, true, true), Triple(true, false, true), Triple(true, true, false))) {
            assertNull(PushPolicy.notificationText(indexed, signedIn, notifyOn, granted))
        }
    }

    @Test
    fun aTapOpensTheLibraryOnlyWhenSignedIn() {
        assertTrue(PushPolicy.opensLibrary(true))
        assertFalse(PushPolicy.opensLibrary(false))
    }
}
