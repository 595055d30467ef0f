package com.dalvitro.evorag

import android.content.Context

import com.dalvitro.evorag.auth.AesGcmTokenCipher
import com.dalvitro.evorag.auth.BuildAuthSource
import com.dalvitro.evorag.auth.EncryptedKeyValueStore
import com.dalvitro.evorag.auth.HttpsUrlConnectionTransport
import com.dalvitro.evorag.auth.KeystoreKey
import com.dalvitro.evorag.auth.LoginController
import com.dalvitro.evorag.auth.OidcClient
import com.dalvitro.evorag.auth.SharedPreferencesStore
import com.dalvitro.evorag.auth.TokenStore
import com.dalvitro.evorag.auth.apiBaseFor
import com.dalvitro.evorag.push.DeviceApi
import com.dalvitro.evorag.push.FirebasePushBackend
import com.dalvitro.evorag.push.HttpDeviceApi
import com.dalvitro.evorag.push.PushRegistrar
import com.dalvitro.evorag.push.PushTokenStore
import com.dalvitro.evorag.settings.UpdatePrefsStore

/**
 * Wires the OIDC network layer, the encrypted token store and the push layer (constructor injection).
 * Each is created once and shared. The auth transport is HttpsUrlConnection-based and is injected here.
 */
object AppServices {
    private var tokenStore: TokenStore? = null
    private var controller: LoginController? = null
    private var pushRegistrar: PushRegistrar? = null

    /**
     * Synchronized so concurrent first calls build a single store. After that, the context
     * argument is ignored.
     */
    @Synchronized
    fun tokens(context: Context): TokenStore {
        val existing = tokenStore
        if (existing != null) return existing
        val created = TokenStore(
            EncryptedKeyValueStore(
                SharedPreferencesStore(context),
                AesGcmTokenCipher { KeystoreKey.secretKey() },
            ),
        )
        tokenStore = created
        return created
    }

    /**
     * The shared controller holds the in-memory tokens. It is created once and reused, so a renewal made
     * through it is seen by every holder of the instance.
     */
    @Synchronized
    fun login(tokens: TokenStore): LoginController {
        // Only the first call's tokens store is used. Later calls return that same controller
        // whatever store is passed.
        val existing = controller
        if (existing != null) return existing
        return LoginController(BuildAuthSource, tokens, { config ->
            OidcClient(config, HttpsUrlConnectionTransport())
        }).also { controller = it }
    }

    /**
     * The push token store uses its own preferences file but the same Keystore-backed cipher as
     * the sign-in tokens.
     */
    @Synchronized
    fun push(context: Context): PushRegistrar {
        val existing = pushRegistrar
        if (existing != null) return existing
        val created = PushRegistrar(
            backend = FirebasePushBackend(context.applicationContext),
            tokens = PushTokenStore(
                EncryptedKeyValueStore(
                    SharedPreferencesStore(
                        context.applicationContext.getSharedPreferences("evo_rag_push", Context.MODE_PRIVATE),
                    ),
                    AesGcmTokenCipher { KeystoreKey.secretKey() },
                ),
            ),
        )
        pushRegistrar = created
        return created
    }

    /** Whether a usable sign-in exists; false when it can't be determined. */
    fun signedIn(context: Context): Boolean = runCatching { tokens(context).hasUsableToken() }.getOrDefault(false)

    /** Persisted "notify on update" setting; false when it can't be read. */
    fun notifyOn(context: Context): Boolean = runCatching {
        // A new store is built on every call, so each call reads the persisted setting afresh.
        UpdatePrefsStore(SharedPreferencesStore(context.applicationContext.getSharedPreferences("evo_rag_settings", Context.MODE_PRIVATE))).load().notify
    }.getOrDefault(false)

    /**
     * The device API once signed in (with token refresh wired in), or null. The OIDC network is
     * injected here too — only the Android wiring touches the transport.
     */
    fun deviceApi(context: Context): DeviceApi? {
        val store = tokens(context)
        // Only a stored token and a profile are required here. Renewing the token is left to the
        // refresh hook.
        if (!store.hasToken()) return null
        val profile = store.profile() ?: return null
        val controller = login(store)
        // The access token is read from the store on each request, so a token saved by a refresh
        // is picked up. A load failure gives null instead of throwing.
        return HttpDeviceApi(
            baseUrl = apiBaseFor(profile, BuildConfig.RAG_API_BASE_URL, BuildConfig.RAG_API_BASE_URL_PERSONAL),
            tokenProvider = { runCatching { store.load()?.accessToken }.getOrNull() },
            refreshToken = { controller.refresh() },
        )
    }

    /**
     * Register this device after a sign-in. Best-effort: does nothing when not signed in and swallows failure.
     */
    fun registerPush(context: Context) {
        // Catches Throwable, not just Exception, so no failure here reaches the caller.
        try {
            val api = deviceApi(context) ?: return
            push(context).onLogin(api = api, appVersion = BuildConfig.VERSION_NAME)
        } catch (_: Throwable) {
            // Best-effort; failures are ignored.
        }
    }

    /** The push token changed — hand it to the registrar with the current device API (null when signed out). Best-effort, swallowed. */
    fun onNewPushToken(context: Context, token: String) {
        try {
            // deviceApi may be null when signed out. It is passed on rather than returning early,
            // so the registrar still receives the new token.
            push(context).onNewToken(token, deviceApi(context), BuildConfig.VERSION_NAME)
        } catch (_: Throwable) {
            // Best-effort; failures are ignored.
        }
    }
}
