/*
 * Checks UpdateBase, which picks the release base for the signed-in profile. No profile counts as
 * PERSONAL, and ORGANIZATION uses only the organisation base. A base is accepted after trimming
 * spaces and trailing slashes, and only as an https URL with a host and no query.
 */
package com.dalvitro.evorag.update

import com.dalvitro.evorag.auth.AuthProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateBaseTest {
    private val personal = "https://p.example/rel"
    private val org = "https://o.example/rel"

    @Test
    fun baseFollowsTheProfileScope() {
        assertEquals(AuthProfile.PERSONAL, UpdateBase.effective(null))
        assertEquals(personal, UpdateBase.baseFor(null, personal, org))
        assertEquals(personal, UpdateBase.baseFor(AuthProfile.PERSONAL, " $personal// ", org))
        assertEquals(org, UpdateBase.baseFor(AuthProfile.ORGANIZATION, personal, org))
        assertNull("no fallback to the personal base", UpdateBase.baseFor(AuthProfile.ORGANIZATION, personal, null))
        for (bad in listOf("", "  ", "/", "http://p.example/rel", "https://", "https://p.example/rel?x=1")) {
            assertNull(bad, UpdateBase.baseFor(AuthProfile.PERSONAL, bad, org))
        }
    }

    @Test
    fun scopeChangesOnlyFromAKnownOtherProfile() {
        // A scope change needs a known previous profile that differs from the new one.
        assertFalse(UpdateBase.scopeChanged(null, AuthProfile.ORGANIZATION))
        assertFalse(UpdateBase.scopeChanged(AuthProfile.PERSONAL, AuthProfile.PERSONAL))
        assertTrue(UpdateBase.scopeChanged(AuthProfile.PERSONAL, AuthProfile.ORGANIZATION))
    }
}
