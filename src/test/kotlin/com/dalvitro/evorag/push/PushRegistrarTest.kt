/*
 * Checks how the registrar keeps the push token in step with sign-in. On login it fetches a fresh
 * token or falls back to the stored one, it stores rotated tokens, and it forgets and unregisters
 * the token on sign-out. A map-backed key-value store under PushTokenStore carries the saved token
 * from one step to the next within a test. A fake backend toggles availability and counts
 * deletions, and a fake API records every call.
 */
package com.dalvitro.evorag.push

import com.dalvitro.evorag.auth.KeyValueStore
import com.dalvitro.evorag.push.DeviceResult.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PushRegistrarTest {
    /**
     * JUnit 4 creates a new test instance for each test method, so every test starts with an empty
     * store.
     */
    private val tokens = PushTokenStore(object : KeyValueStore {
        val map = HashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun put(values: Map<String, String>) = map.putAll(values)
        override fun remove(keys: Set<String>) { map.keys.removeAll(keys) }
    })

    private class Backend(var on: Boolean = true, val token: () -> String? = { null }) : PushBackend {
        var deletes = 0
        override val available get() = on
        override fun fetchToken() = token()
        override fun deleteToken() { deletes++ }
    }

    /** Records the calls; unregister throws when [fails]. */
    private class Api(val result: DeviceResult = OK, val fails: Boolean = false) : DeviceApi {
        val calls = mutableListOf<String>()
        override fun register(token: String, appVersion: String) = result.also { calls += "register $token $appVersion" }
        /**
         * The call is recorded before check(!fails) throws, so a failing unregister is still
         * logged on that Api instance.
         */
        override fun unregister(token: String) = result.also { calls += "unregister $token"; check(!fails) }
    }

    @Test
    fun signInRegistersAFreshTokenOrTheStoredOne() {
        val api = Api()
        assertEquals(OK, PushRegistrar(Backend { "fresh" }, tokens).onLogin(api, "1.0"))
        assertEquals("fresh", tokens.token())
        // A failing or invalid fetch falls back to the stored token.
        assertEquals(OK, PushRegistrar(Backend { error("no service") }, tokens).onLogin(api, "1.0"))
        assertEquals(OK, PushRegistrar(Backend { " " }, tokens).onLogin(api, "1.0"))
        // All three logins register "fresh": the first stores it, and the failing and blank
        // fetches fall back to that stored token.
        assertEquals(List(3) { "register fresh 1.0" }, api.calls)
        tokens.clear()
        // With an empty store and no fetched token, login returns null and makes no call; an
        // unavailable backend returns null even though it could fetch a token.
        assertNull(PushRegistrar(Backend(), tokens).onLogin(api, "1.0"))
        assertNull(PushRegistrar(Backend(on = false) { "fresh" }, tokens).onLogin(api, "1.0"))
        // The count is still three, so neither null case reached the API.
        assertEquals(3, api.calls.size)
    }

    @Test
    fun aRotatedTokenIsKeptAndRegisteredWhileSignedIn() {
        val registrar = PushRegistrar(Backend(), tokens)
        val api = Api(NEED_LOGIN)
        assertEquals(NEED_LOGIN, registrar.onNewToken("t1", api, "1.0"))
        // Without an api, which stands for signed out, t2 is still stored but nothing is
        // registered and the result is null.
        assertNull(registrar.onNewToken("t2", null, "1.0"))
        assertNull(registrar.onNewToken("", api, "1.0"))
        assertNull(PushRegistrar(Backend(on = false), tokens).onNewToken("t3", api, "1.0"))
        // The empty token and the unavailable backend both leave the store unchanged, so t2
        // remains.
        assertEquals("t2", tokens.token())
        assertEquals(listOf("register t1 1.0"), api.calls)
    }

    @Test
    fun signOutForgetsTheTokenAndUnregistersIt() {
        val backend = Backend()
        val registrar = PushRegistrar(backend, tokens)
        tokens.save("t1")
        // detach hands back the stored token and clears it, so the second detach finds nothing.
        assertEquals("t1", registrar.detach())
        assertNull(registrar.detach())
        val api = Api()
        assertEquals(OK, registrar.unregister("t1", api))
        assertNull(registrar.unregister(null, api))
        // An unregister call that throws is reported as UNAVAILABLE instead of propagating.
        assertEquals(UNAVAILABLE, registrar.unregister("t1", Api(fails = true)))
        // The five calls above led to three token deletions, and only the one successful
        // unregister reached this api.
        assertEquals(listOf(3, 1), listOf(backend.deletes, api.calls.size))
        backend.on = false
        // Once the backend is unavailable, unregister returns null and deletes nothing more.
        assertNull(registrar.unregister("t1", api))
        assertEquals(3, backend.deletes)
    }
}
