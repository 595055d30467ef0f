/*
 * Plays sign-in, sign-out, token renewal, approval and account-card sessions through AppRun.play,
 * checking single steps with out.step(n). Steps are numbered from 1 and include non-screen steps.
 * Commands such as "browser cancel", "account expire", "account revoke", "account pending" and
 * "push-token" act on the auth and backend side between taps. Final checks read the token store
 * and the auth shared preferences directly.
 */
package com.dalvitro.evorag

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files

/** Sign in, sign out, session renewal, account approval and the account card, run as the user runs them. */
class SessionJobsTest : AppRun() {
    /** [lines] appear one after another on [screen]. */
    private fun assertLines(screen: String, vararg lines: String) {
        val all = screen.lines()
        // A window of lines.size slides over the whole lines of the screen, so the given lines
        // must appear consecutively and match exactly, not as substrings.
        assertTrue("${lines.toList()} in\n$screen", all.windowed(lines.size).any { it == lines.toList() })
    }

    /**
     * Returns null when no token is stored.
     */
    private fun storedAccessToken(): String? = AppServices.tokens(RuntimeEnvironment.getApplication()).load()?.accessToken

    @Test
    fun signInWithTheOrganizationProfileAfterACancelledAttempt() {
        // Steps: 1–4 are the cancelled attempt, 5–7 the successful sign-in and its screen, and 8–9
        // the Settings screen.
        val out = play(
            "tap Organization", "tap Sign in", "browser cancel", "screen",
            "tap Sign in", "browser", "screen", "tap Settings", "screen",
        )
        // Sign-in opens the browser on an authorization request that uses an S256 PKCE challenge.
        assertShows(out.step(2), "opened: android.intent.action.VIEW https://org-auth.example/", "code_challenge_method=S256")
        assertShows(out.step(4), "Sign-in was cancelled.", "[Organization] (selected)", "[Sign in]")
        assertShows(out.step(6), "[auth] bo.kim signed in (organization realm)")
        assertShows(out.step(7), "<Search query: >", "[Search] (selected)", "[Library]", "[Settings]")
        // The account card lists label and value pairs in this order, ending with the organization
        // and two group names.
        assertLines(out.step(9), "Bo Kim", "Name", "Login ID", "bo.kim", "Email", "bo.kim@org.example", "Organization", "Organization", "engineering", "rag-users")
    }

    @Test
    fun accountCardShowsThePersonalUser() {
        val settings = play("tap Personal", "tap Sign in", "browser", "tap Settings", "screen").after("screen")
        // The card starts with a one-letter line before the full name.
        assertLines(settings, "A", "Alice Park", "Name", "Login ID", "alice", "Email", "alice.park@personal.example", "Organization", "Personal", "readers", "beta-testers")
    }

    @Test
    fun signOutAsksFirstThenEndsTheSessionEverywhere() {
        // Steps 5–7 cancel the sign-out dialog, steps 8–9 reopen it, step 10 confirms it, and step
        // 11 is the screen afterwards.
        val out = play(
            "tap Sign in", "browser", "push-token signout-job-device", "tap Settings",
            "tap Sign out", "tap Cancel", "screen", "tap Sign out", "screen", "tap Sign out", "screen",
        )
        assertShows(out.step(3), "[backend] device token signout-job-device registered for alice")
        assertShows(out.step(7), "Alice Park", "[Sign out]")
        // Cancel leaves no dialog behind.
        assertFalse(out.step(7), "Sign out?" in out.step(7))
        assertShows(out.step(9), "--- dialog ---", "Sign out?", "[Cancel]")
        val confirmed = out.step(10)
        // Confirming both unregisters the push token at the backend and ends the session with the
        // auth server.
        assertShows(confirmed, "[backend] device token signout-job-device removed", "[auth] alice signed out (personal realm)")
        // The browser opens the realm's logout endpoint, with the ID token passed as
        // id_token_hint.
        assertTrue(confirmed, Regex("opened: android.intent.action.VIEW https://personal-auth.example/realms/app/protocol/openid-connect/logout\\?\\S*id_token_hint=ey").containsMatchIn(confirmed))
        assertShows(out.step(11), "[Personal] (selected)", "[Sign in]")
        assertNull(storedAccessToken())
        // Sign-out leaves no stored token and an empty evo_rag_auth preferences file.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("evo_rag_auth", 0).all.isEmpty())
    }

    @Test
    fun anExpiredTokenIsRenewedOnceAndARefusedRenewalSignsOut() {
        val file = Files.createTempDirectory("renewal").resolve("renewal-okapi.txt").toFile()
        file.writeText("The okapi browses the Ituri forest at dusk.")
        // Step 8 expires the token before the search at step 10. Steps 12–13 revoke the account
        // and then expire the token before the search at step 15.
        val out = play(
            "tap Sign in", "browser", "tap Library", "tap Choose file", "pick ${file.absolutePath}", "tap Upload",
            "tap Search", "account expire", "type Search query = okapi", "tap Find", "screen",
            "account revoke", "account expire", "type Search query = Ituri", "tap Find", "screen",
        )
        assertShows(out.step(6), "[backend] stored document \"renewal-okapi.txt\"")
        // Exactly one renewal happens for the search after expiry, and the search then returns its
        // hit at step 11.
        assertEquals(1, Regex("alice's session renewed").findAll(out.step(10)).count())
        assertShows(out.step(11), "renewal-okapi.txt", "The okapi browses the Ituri forest at dusk.", "[Search] (selected)")
        // Once the account is revoked, no renewal happens; the app returns to sign-in and clears
        // its token.
        assertFalse(out.step(15), "session renewed" in out.step(15))
        assertShows(out.step(16), "[Sign in]")
        assertNull(storedAccessToken())
    }

    @Test
    fun aPendingAccountWaitsForApproval() {
        // Steps 3–8 wait while pending, steps 9–11 approve, steps 12–18 try to sign out from the
        // waiting screen, and the final approve step is not checked.
        val out = play(
            "tap Sign in", "browser", "account pending", "type Search query = anything", "tap Find", "screen",
            "tap Check again", "screen", "account approve", "tap Check again", "screen",
            "account pending", "type Search query = again", "tap Find", "tap Sign out", "screen", "tap Sign out", "screen",
            "account approve",
        )
        assertShows(out.step(6), "Waiting for approval", "[Check again]", "[Sign out]")
        assertShows(out.step(8), "Your account is still waiting for approval.")
        val approved = out.step(11)
        assertShows(approved, "<Search query: >", "Search your documents", "[Search] (selected)")
        assertFalse(approved, "Waiting for approval" in approved)
        // On the waiting screen, Sign out still asks for confirmation first.
        assertShows(out.step(16), "Waiting for approval", "--- dialog ---", "Sign out?")
        assertShows(out.step(17), "[auth] alice signed out")
        assertShows(out.step(18), "[Sign in]")
    }
}
