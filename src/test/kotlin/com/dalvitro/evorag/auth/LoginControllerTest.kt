/*
 * Tests LoginController against a fake OIDC transport that counts discovery GETs and records token
 * POST forms. It also uses a real TokenStore over an in-memory map and a clock the test moves by
 * hand. The tests cover three things. First, the ten-minute discovery cache. Second, two
 * concurrent refreshes that must spend the refresh token only once. Third, how refresh failures
 * are classified as TRANSIENT or REJECTED and what each does to the stored session.
 */
package com.dalvitro.evorag.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class LoginControllerTest {
    private val issuer = "https://id.example/realms/app"
    /**
     * The issuer matches the configured one and S256 is advertised, both of which the discovery
     * parser requires before begin can be Ready.
     */
    private val discoveryBody = """{"issuer":"$issuer","authorization_endpoint":"$issuer/auth",""" +
        """"token_endpoint":"$issuer/token","code_challenge_methods_supported":["S256"]}"""

    /** Answers discovery with [discoveryStatus] and every token POST through [token]. */
    private inner class Transport : OidcTransport {
        /**
         * Tests change these between calls to steer the controller; the counters are updated under
         * the transport's lock because the refresh test calls in from two threads.
         */
        var discoveryStatus = 200
        var gets = 0
        val posts = mutableListOf<String>()
        /**
         * The default token answer is a 500 until a test installs its own.
         */
        var token: (String) -> OidcResponse = { OidcResponse(500, "") }

        override fun get(url: String): OidcResponse {
            synchronized(this) { gets++ }
            return OidcResponse(discoveryStatus, discoveryBody)
        }

        override fun postForm(url: String, form: String): OidcResponse {
            synchronized(this) { posts += form }
            return token(form)
        }
    }

    /**
     * Every access to the map is synchronized on it, since refreshes may run on pool threads.
     */
    private val memory = HashMap<String, String>()
    private val store = TokenStore(object : KeyValueStore {
        override fun get(key: String) = synchronized(memory) { memory[key] }
        override fun put(values: Map<String, String>) = synchronized(memory) { memory.putAll(values) }
        // The trailing Unit makes the lambda return Unit instead of the Boolean from removeAll.
        override fun remove(keys: Set<String>) = synchronized(memory) { memory.keys.removeAll(keys); Unit }
    })
    private val transport = Transport()
    /**
     * The controller reads the time through the nowMillis lambda, so changing now moves its clock.
     */
    private var now = 1_000_000L
    private val controller = LoginController(
        ConfiguredAuthTargets(issuer, issuer, "https://api.example", "https://api.example"),
        store,
        { config -> OidcClient(config, transport) },
        nowMillis = { now },
        clientId = "app",
    )

    /**
     * Stores access token at-1, refresh token rt-1 by default, and id token id-1 under the
     * PERSONAL profile.
     */
    private fun signedIn(refresh: String? = "rt-1") = store.save(OidcTokens("at-1", refresh, null, "id-1"), AuthProfile.PERSONAL)

    /**
     * Answers a refresh with the rotated pair at-2 and rt-2 and no id token, after asserting that
     * the form spent rt-1.
     */
    private fun rotated(form: String) =
        OidcResponse(200, """{"access_token":"at-2","refresh_token":"rt-2","expires_in":300}""").also {
            assertTrue(form, "refresh_token=rt-1" in form)
        }

    @Test
    fun discoveryIsCachedForTenMinutes() {
        assertTrue(controller.begin(AuthProfile.PERSONAL) is BeginResult.Ready)
        // 599,999 ms after the first fetch the entry is still used; one more millisecond reaches
        // 600,000 and forces a second GET.
        now += 599_999
        controller.begin(AuthProfile.PERSONAL)
        assertEquals(1, transport.gets)
        now += 1
        controller.begin(AuthProfile.PERSONAL)
        assertEquals(2, transport.gets)
        // Going 1,000 ms back puts now before the fetch time, and that also triggers a refetch.
        now -= 1_000 // a clock set back makes the entry stale
        controller.begin(AuthProfile.PERSONAL)
        assertEquals(3, transport.gets)
        // Failed lookups are not cached.
        now += 10 * 60_000
        // After ten more minutes the cache is stale; a 503 gives SERVER_ERROR, and the next begin
        // fetches again, for five GETs in all.
        transport.discoveryStatus = 503
        assertEquals(BeginResult.Failed(BeginFailure.SERVER_ERROR), controller.begin(AuthProfile.PERSONAL))
        transport.discoveryStatus = 200
        assertTrue(controller.begin(AuthProfile.PERSONAL) is BeginResult.Ready)
        assertEquals(5, transport.gets)
    }

    @Test
    fun concurrentRefreshesSpendTheRefreshTokenOnce() {
        signedIn()
        val inFlight = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The token call signals that it is in flight, then holds until release or five seconds,
        // keeping the first refresh open.
        transport.token = { form -> inFlight.countDown(); release.await(5, TimeUnit.SECONDS); rotated(form) }
        val pool = Executors.newFixedThreadPool(2)
        try {
            val first = pool.submit<RefreshOutcome> { controller.refreshClassified() }
            assertTrue(inFlight.await(5, TimeUnit.SECONDS))
            val waiter = AtomicReference<Thread>()
            val second = pool.submit<Boolean> { waiter.set(Thread.currentThread()); controller.refresh() }
            // Let the first refresh finish only once the second waits for it.
            val deadline = System.nanoTime() + 5_000_000_000
            // Spin until the second thread is BLOCKED or five seconds pass, so the release happens
            // while it waits.
            while (waiter.get()?.state != Thread.State.BLOCKED && System.nanoTime() < deadline) Thread.sleep(1)
            release.countDown()
            assertEquals(RefreshOutcome.REFRESHED, first.get(5, TimeUnit.SECONDS))
            assertTrue(second.get(5, TimeUnit.SECONDS))
        } finally {
            pool.shutdownNow()
        }
        // A single POST shows that the second refresh reused the first one's result; rt-2 is
        // stored, and id-1 survives because the response carried no id token.
        assertEquals(1, transport.posts.size)
        assertEquals("rt-2", store.load()?.refreshToken)
        assertEquals("id-1", store.idToken())
    }

    @Test
    fun transientFailuresKeepTheSessionAndRejectedOnesEndIt() {
        signedIn()
        // A 503, an IOException and a non-JSON 200 all count as TRANSIENT, and the stored access
        // token stays at-1.
        transport.token = { OidcResponse(503, "") }
        assertEquals(RefreshOutcome.TRANSIENT, controller.refreshClassified())
        transport.token = { throw IOException("offline") }
        assertEquals(RefreshOutcome.TRANSIENT, controller.refreshClassified())
        transport.token = { OidcResponse(200, "<html>") }
        assertEquals(RefreshOutcome.TRANSIENT, controller.refreshClassified())
        assertEquals("at-1", store.load()?.accessToken)
        // Moving past the discovery cache makes the next refresh look up discovery again, and a
        // 404 there is TRANSIENT too.
        now += 10 * 60_000
        transport.discoveryStatus = 404
        assertEquals(RefreshOutcome.TRANSIENT, controller.refreshClassified())
        assertTrue(store.hasToken())
        transport.discoveryStatus = 200

        // The interactive refresh treats a malformed answer as a lost session.
        assertFalse(controller.refresh())
        assertNull(store.load())

        signedIn()
        // invalid_grant is REJECTED: tokens and profile are cleared, and a further call with
        // nothing stored is REJECTED again.
        transport.token = { OidcResponse(400, """{"error":"invalid_grant"}""") }
        assertEquals(RefreshOutcome.REJECTED, controller.refreshClassified())
        assertNull(store.load())
        assertNull(store.profile())
        assertEquals(RefreshOutcome.REJECTED, controller.refreshClassified())

        // A session without a refresh token is REJECTED without any usable token to send.
        signedIn(refresh = null)
        assertEquals(RefreshOutcome.REJECTED, controller.refreshClassified())
    }
}
