// Stands in for the OpenID Connect sign-in service (Keycloak-like realms) behind every issuer the app
// names: discovery, authorize with a sign-in page where the user signs in or cancels, the token
// endpoint (authorization code with the PKCE check, refresh with rotation) and end-session. One
// stand-in user per realm; the access tokens issued here are what the other stand-ins accept.
package stubs

import com.dalvitro.evorag.BuildConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Answers the sign-in flow for the issuers in ISSUERS. Authorize stores a pending request under a
 * page token, and signIn turns it into a one-minute code. The token endpoint exchanges that code,
 * after checking the PKCE verifier, or a refresh token for new tokens through issue. End-session
 * drops a session's tokens by the sid in a verified id token. Its tokens live in four concurrent
 * in-memory maps.
 */
internal class OidcProvider {
    class User(val login: String, val name: String, val email: String, val groups: List<String>, val realm: String) {
        val subject: String = UUID.nameUUIDFromBytes(login.toByteArray()).toString()
    }

    private class Request(val issuer: String, val redirectUri: String, val state: String?, val challenge: String, val scope: String, val nonce: String?)
    private class Code(val request: Request, val user: User, val expires: Long)
    private class Session(val id: String, val user: User, val issuer: String, val scope: String, val nonce: String?)
    private class Access(val session: Session, val expires: Long)

    private val pages = ConcurrentHashMap<String, Request>()
    private val codes = ConcurrentHashMap<String, Code>()
    private val access = ConcurrentHashMap<String, Access>()
    private val refresh = ConcurrentHashMap<String, Session>()
    private val signing = SecretKeySpec(token(32).toByteArray(), "HmacSHA256")

    /** The user whose code was exchanged last. */
    @Volatile var lastUser: User? = null
        private set

    /** The user an access token was issued to, while it is live. */
    fun userFor(bearer: String?): User? = bearer?.let(access::get)?.takeIf { it.expires > now() }?.session?.user

    /** Forgets [user]'s access tokens, or with [refresh] refuses their refresh tokens. */
    fun forget(user: User, refresh: Boolean) {
        if (refresh) {
            this.refresh.values.removeIf { it.user === user }
            StandIns.note("[auth] ${user.login}'s refresh tokens revoked")
        } else {
            access.values.removeIf { it.session.user === user }
            StandIns.note("[auth] ${user.login}'s access tokens expired")
        }
    }

    fun handle(call: Call) {
        val url = "https://${call.host}${call.path}"
        val issuer = ISSUERS.keys.firstOrNull { url.startsWith("$it/") }
            ?: return call.json(404, apiError("realm_not_found"))
        when (call.method to url.removePrefix(issuer)) {
            "GET" to "/.well-known/openid-configuration" -> call.json(200, discovery(issuer))
            "GET" to "/protocol/openid-connect/auth" -> authorize(call, issuer)
            "POST" to "/login-actions/authenticate" -> signIn(call, issuer)
            "POST" to "/protocol/openid-connect/token" -> tokenEndpoint(call, issuer)
            "GET" to "/protocol/openid-connect/logout" -> endSession(call, issuer)
            else -> call.json(404, apiError("not_found"))
        }
    }

    /**
     * Keycloak's discovery document also advertises jwks_uri, a userinfo endpoint and more, and
     * signs id tokens with RS256; this one lists only these fields, and its id tokens use HS256
     * with a key made per instance, so a client cannot verify them.
     */
    private fun discovery(issuer: String) = buildJsonObject {
        put("issuer", issuer)
        put("authorization_endpoint", "$issuer/protocol/openid-connect/auth")
        put("token_endpoint", "$issuer/protocol/openid-connect/token")
        put("end_session_endpoint", "$issuer/protocol/openid-connect/logout")
        put("response_types_supported", strings("code"))
        put("grant_types_supported", strings("authorization_code", "refresh_token"))
        put("code_challenge_methods_supported", strings("S256"))
        put("scopes_supported", strings("openid", "profile", "email"))
        put("token_endpoint_auth_methods_supported", strings("none"))
        put("id_token_signing_alg_values_supported", strings("HS256"))
    }

    private fun authorize(call: Call, issuer: String) {
        val p = call.query ?: return call.html(400, "Invalid request", "<p>A parameter repeats or is badly escaped.</p>")
        if (p["client_id"] != CLIENT_ID) return call.html(400, "Unknown client", "<p>client_id is not registered.</p>")
        val redirect = p["redirect_uri"]?.takeIf { it == REDIRECT_URI }
            ?: return call.html(400, "Invalid redirect", "<p>redirect_uri is not registered for this client.</p>")
        val state = p["state"]
        fun fail(error: String, description: String) =
            call.redirect(back(redirect, "error" to error, "error_description" to description, "state" to state))
        if (p["response_type"] != "code") return fail("unsupported_response_type", "only the code flow is offered")
        val challenge = p["code_challenge"]
        if (p["code_challenge_method"] != "S256" || challenge == null || !CHALLENGE.matches(challenge)) {
            return fail("invalid_request", "PKCE with S256 is required")
        }
        val scope = p["scope"].orEmpty()
        if ("openid" !in scope.split(' ')) return fail("invalid_scope", "the openid scope is required")
        val page = token()
        pages[page] = Request(issuer, redirect, state, challenge, scope, p["nonce"])
        val user = userOf(issuer)
        call.html(
            200, "Sign in to ${user.realm}",
            """<form method="post" action="${esc("$issuer/login-actions/authenticate")}">""" +
                """<input type="hidden" name="session" value="${esc(page)}">""" +
                """<label>User <input name="username" value="${esc(user.login)}"></label>""" +
                """<button name="do" value="sign-in">Sign in</button><button name="do" value="cancel">Cancel</button></form>""",
        )
    }

    private fun signIn(call: Call, issuer: String) {
        val form = params(String(call.body, Charsets.UTF_8))
        val request = form?.get("session")?.let(pages::remove)
        if (form == null || request == null || request.issuer != issuer) {
            return call.html(400, "Sign-in expired", "<p>Start the sign-in again from the app.</p>")
        }
        if (form["do"] == "cancel") {
            return call.redirect(
                back(request.redirectUri, "error" to "access_denied", "error_description" to "the user cancelled the sign-in", "state" to request.state),
            )
        }
        val user = userOf(issuer)
        // Only the username is checked; unlike Keycloak's login form there is no password, and
        // each realm has exactly one user.
        if (form["username"] != user.login) return call.html(401, "Unknown user", "<p>No such user in this realm.</p>")
        val code = token()
        codes[code] = Code(request, user, now() + 60)
        call.redirect(back(request.redirectUri, "code" to code, "state" to request.state))
    }

    private fun tokenEndpoint(call: Call, issuer: String) {
        val p = params(String(call.body, Charsets.UTF_8))
            ?: return call.json(400, oauthError("invalid_request", "a parameter repeats or is badly escaped"))
        if (p["client_id"] != CLIENT_ID) return call.json(401, oauthError("invalid_client", "unknown client"))
        when (p["grant_type"]) {
            "authorization_code" -> {
                val code = codes.remove(p["code"].orEmpty())
                    ?.takeIf { it.request.issuer == issuer && it.expires >= now() && it.request.redirectUri == p["redirect_uri"] }
                    ?: return call.json(400, oauthError("invalid_grant", "the code is unknown, used, expired or for another redirect"))
                val request = code.request
                val verifier = p["code_verifier"].orEmpty()
                if (!VERIFIER.matches(verifier) || s256(verifier) != request.challenge) {
                    return call.json(400, oauthError("invalid_grant", "PKCE verification failed"))
                }
                val session = Session(token(), code.user, issuer, request.scope, request.nonce)
                lastUser = code.user
                StandIns.note("[auth] ${code.user.login} signed in (${code.user.realm} realm)")
                call.json(200, issue(session))
            }
            "refresh_token" -> {
                // Each refresh token is removed when used, so reuse fails; Keycloak keeps
                // accepting an earlier refresh token unless refresh-token revocation is turned on
                // for the realm.
                val session = refresh.remove(p["refresh_token"].orEmpty())?.takeIf { it.issuer == issuer }
                    ?: return call.json(400, oauthError("invalid_grant", "the refresh token is unknown, spent or revoked"))
                StandIns.note("[auth] ${session.user.login}'s session renewed (refresh token rotated)")
                call.json(200, issue(session))
            }
            else -> call.json(400, oauthError("unsupported_grant_type", "authorization_code or refresh_token"))
        }
    }

    private fun issue(session: Session): JsonObject {
        // Access and refresh tokens are random opaque strings, not the signed JWTs Keycloak
        // issues, and the refresh tokens here never expire.
        val accessToken = token()
        val refreshToken = token()
        access[accessToken] = Access(session, now() + LIFETIME)
        refresh[refreshToken] = session
        return buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "Bearer")
            put("expires_in", LIFETIME)
            put("refresh_token", refreshToken)
            put("id_token", idToken(session))
            put("scope", session.scope)
            put("session_state", session.id)
        }
    }

    private fun endSession(call: Call, issuer: String) {
        val p = call.query ?: return call.html(400, "Invalid request", "<p>A parameter repeats or is badly escaped.</p>")
        p["client_id"]?.let { if (it != CLIENT_ID) return call.html(400, "Unknown client", "<p>client_id is not registered.</p>") }
        val redirect = p["post_logout_redirect_uri"]
        if (redirect != null && redirect != LOGOUT_URI) {
            return call.html(400, "Invalid redirect", "<p>post_logout_redirect_uri is not registered for this client.</p>")
        }
        val hint = p["id_token_hint"]
        val claims = hint?.let(::verify)
        if (hint != null && claims?.get("iss")?.jsonPrimitive?.contentOrNull != issuer) {
            return call.html(400, "Invalid id_token_hint", "<p>The id token was not issued here.</p>")
        }
        val sid = claims?.get("sid")?.jsonPrimitive?.contentOrNull
        if (sid != null) {
            val user = (access.values.map { it.session } + refresh.values).firstOrNull { it.id == sid }?.user
            access.values.removeIf { it.session.id == sid }
            refresh.values.removeIf { it.id == sid }
            user?.let { StandIns.note("[auth] ${it.login} signed out (${it.realm} realm)") }
        }
        if (redirect != null) call.redirect(back(redirect, "state" to p["state"]))
        else call.html(200, "Signed out", "<p>You are signed out.</p>")
    }

    /** A JWT-shaped id token (HS256 with this provider's own key). */
    private fun idToken(session: Session): String {
        val user = session.user
        val header = """{"alg":"HS256","typ":"JWT"}"""
        val claims = buildJsonObject {
            put("iss", session.issuer)
            put("sub", user.subject)
            put("aud", CLIENT_ID)
            put("iat", now())
            put("exp", now() + LIFETIME)
            put("sid", session.id)
            session.nonce?.let { put("nonce", it) }
            put("name", user.name)
            put("preferred_username", user.login)
            put("email", user.email)
            put("groups", strings(*user.groups.toTypedArray()))
        }
        val body = b64(header.toByteArray()) + "." + b64(claims.toString().toByteArray())
        return body + "." + b64(mac(body))
    }

    /** The claims of an id token signed here, or null. */
    private fun verify(jwt: String): JsonObject? {
        val parts = jwt.split('.')
        if (parts.size != 3) return null
        val expected = b64(mac(parts[0] + "." + parts[1]))
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        return runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))) as? JsonObject }.getOrNull()
    }

    private fun mac(text: String) = Mac.getInstance("HmacSHA256").run { init(signing); doFinal(text.toByteArray()) }

    private fun userOf(issuer: String): User = if (ISSUERS.getValue(issuer) == PERSONAL) ALICE else BO

    companion object {
        private const val PERSONAL = "personal"
        private const val ORGANIZATION = "organization"

        /** Every issuer the app names (auth.BuildAuthSource and BuildConfig) and its realm. */
        val ISSUERS = mapOf(
            "https://personal-auth.example/realms/app" to PERSONAL,
            "https://org-auth.example/realms/app" to ORGANIZATION,
            "https://personal-auth-dev.example/realms/evo" to PERSONAL,
            "https://org-auth-dev.example/realms/evo" to ORGANIZATION,
        )
        val HOSTS = ISSUERS.keys.map { it.removePrefix("https://").substringBefore('/') }.toSet()

        val ALICE = User("alice", "Alice Park", "alice.park@personal.example", listOf("readers", "beta-testers"), PERSONAL)
        val BO = User("bo.kim", "Bo Kim", "bo.kim@org.example", listOf("engineering", "rag-users"), ORGANIZATION)

        /** The one registered client: the app, a public client with its two redirect URIs. */
        private const val CLIENT_ID = BuildConfig.OIDC_CLIENT_ID
        private const val REDIRECT_URI = "com.dalvitro.evorag:/oauth2redirect"
        private const val LOGOUT_URI = "com.dalvitro.evorag:/oauth2logout"

        private const val LIFETIME = 3600L
        private val CHALLENGE = Regex("[A-Za-z0-9_-]{43}")
        private val VERIFIER = Regex("[A-Za-z0-9._~-]{43,128}")

        private fun now() = Instant.now().epochSecond
        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun s256(verifier: String) = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        private fun oauthError(error: String, description: String) = buildJsonObject {
            put("error", error)
            put("error_description", description)
        }

        /** [uri] with the non-null [params] as its query. */
        private fun back(uri: String, vararg params: Pair<String, String?>) =
            params.filter { it.second != null }.joinToString("&") { (k, v) -> "$k=${enc(v!!)}" }.let { if (it.isEmpty()) uri else "$uri?$it" }
    }
}
