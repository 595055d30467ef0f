// Stands in for everything the app reaches outside itself when it runs under Robolectric: one HTTPS
// server on 127.0.0.1:443 that answers for every https://*.example host the app names (the sign-in
// service, the document backend, the report hub and the release server, each in its own file here),
// the "AndroidKeyStore" security provider, and the user's browser. The hosts reach this server through
// the JVM's hosts file (stubs/hosts) and a trust store for its certificate (stubs/make-tls.sh).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPair
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.LockSupport
import java.util.function.Supplier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIns {
    private val lines = mutableListOf<String>()

    /** The lines printed so far, one per change a request made. */
    val log: List<String> get() = synchronized(lines) { lines.toList() }

    private val provider = OidcProvider()
    private val backend = Backend(provider)
    private val hub = HubServer(provider)
    private val releases = ReleaseServer()

    private val routes: Map<String, (Call) -> Unit> = buildMap {
        OidcProvider.HOSTS.forEach { put(it, provider::handle) }
        Backend.HOSTS.forEach { put(it, backend::handle) }
        HubServer.HOSTS.forEach { put(it, hub::handle) }
        ReleaseServer.HOSTS.forEach { put(it, releases::handle) }
    }

    private val dispatcher = HttpHandler(::serve)

    /**
     * Starts the server once per JVM and points it at this class loader's stand-ins (each Robolectric
     * sandbox loads this file anew, so the latest caller's state answers); installs the keystore.
     */
    fun start() {
        installKeystore()
        synchronized(HttpServer::class.java) {
            val holder = Thread.getAllStackTraces().keys.firstOrNull { it.name == HOLDER } as? Supplier<*>
            @Suppress("UNCHECKED_CAST")
            val slot = holder?.get() as? AtomicReference<HttpHandler> ?: openServer()
            slot.set(dispatcher)
        }
    }

    /** Installs the "AndroidKeyStore" stand-in provider (once per class loader). */
    fun installKeystore() {
        synchronized(Security::class.java) {
            val current = Security.getProvider(KeystoreProvider.NAME)
            if (current is KeystoreProvider) return
            if (current != null) Security.removeProvider(KeystoreProvider.NAME)
            Security.addProvider(KeystoreProvider())
        }
    }

    /**
     * Acts as the browser on [url]: the user signs in (or cancels) at the sign-in page and https
     * redirects are followed; returns the first redirect that leaves the web.
     */
    fun browser(url: String, cancel: Boolean = false): String = Browser.visit(url, cancel)

    /** `approve`, `pending`, `expire` or `revoke` the record of the user who signed in last. */
    fun account(action: String) {
        val user = provider.lastUser ?: error("account: nobody has signed in yet")
        when (action) {
            "approve" -> backend.setPending(user, false)
            "pending" -> backend.setPending(user, true)
            "expire" -> provider.forget(user, refresh = false)
            "revoke" -> provider.forget(user, refresh = true)
            else -> throw IllegalArgumentException("account: unknown action \"$action\" (approve|pending|expire|revoke)")
        }
    }

    /** Publishes [version] on the update hosts, its SHA256SUMS signed by [signer] or the server's own key. */
    fun release(version: String, signer: KeyPair? = null) = releases.publish(version, signer)

    internal fun note(line: String) {
        synchronized(lines) { lines += line }
        println(line)
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val call = Call(exchange)
            val route = routes[call.host]
            if (route == null) call.json(404, apiError("not_found", "nothing is served at ${call.host}")) else route(call)
        } catch (e: Exception) {
            runCatching { Call(exchange).json(500, apiError("server_error", e.toString())) }
        } finally {
            exchange.close()
        }
    }

    private fun openServer(): AtomicReference<HttpHandler> {
        val path = System.getProperty("stubs.tls") ?: error("stubs.tls is not set (stubs/make-tls.sh makes tls.p12)")
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, PASSWORD) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        // The JDK's TLS classes set themselves up once per JVM and fail if Robolectric's Conscrypt
        // provider (first in line) answers their EC lookups; so they are set up here without it, the
        // client side's default socket factory included.
        val providers = Security.getProviders()
        val conscrypt = providers.indexOfFirst { it.name == "Conscrypt" }
        if (conscrypt >= 0) Security.removeProvider("Conscrypt")
        try {
            tls.createSSLEngine()
            HttpsURLConnection.getDefaultSSLSocketFactory()
        } finally {
            if (conscrypt >= 0) Security.insertProviderAt(providers[conscrypt], conscrypt + 1)
        }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443), 64)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stubs-worker").apply { isDaemon = true } }
        val slot = AtomicReference<HttpHandler>()
        server.createContext("/") { ex -> slot.get().handle(ex) }
        Holder(server, slot).start()
        return slot
    }

    /**
     * A daemon thread that starts the server (so its dispatcher thread is a daemon too) and is found by
     * name from any class loader; it hands out the slot the server reads its handler from.
     */
    private class Holder(
        private val server: HttpServer,
        private val slot: AtomicReference<HttpHandler>,
    ) : Thread(HOLDER), Supplier<AtomicReference<HttpHandler>> {
        init { isDaemon = true }
        override fun get() = slot
        override fun run() {
            server.start()
            while (true) LockSupport.park()
        }
    }

    private const val HOLDER = "stubs-https-443"
    private val PASSWORD = "changeit".toCharArray()
}

/** One request to the stand-ins and its answer. */
internal class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val host: String = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
    val path: String = ex.requestURI.rawPath ?: "/"

    /** The query parameters, or null when one repeats or is badly escaped. */
    val query: Map<String, String>? = params(ex.requestURI.rawQuery)
    val body: ByteArray by lazy { ex.requestBody.readBytes() }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    val bearer: String?
        get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    fun send(status: Int, bytes: ByteArray = ByteArray(0), type: String? = null, headers: Map<String, String> = emptyMap()) {
        type?.let { ex.responseHeaders.set("Content-Type", it) }
        headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    fun json(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
        send(status, body.toString().toByteArray(), "application/json", headers)

    fun html(status: Int, title: String, inner: String) = send(
        status,
        "<!doctype html><html><head><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$inner</body></html>"
            .toByteArray(),
        "text/html; charset=utf-8",
    )

    fun redirect(location: String) = send(302, headers = mapOf("Location" to location))
}

/** `a=b&c=d` decoded, or null when a name repeats or an escape is malformed. */
internal fun params(raw: String?): Map<String, String>? {
    val out = LinkedHashMap<String, String>()
    for (part in raw.orEmpty().split('&')) {
        if (part.isEmpty()) continue
        val key = decode(part.substringBefore('=')) ?: return null
        val value = decode(part.substringAfter('=', "")) ?: return null
        if (out.put(key, value) != null) return null
    }
    return out
}

private fun decode(s: String): String? =
    try { URLDecoder.decode(s, Charsets.UTF_8) } catch (e: IllegalArgumentException) { null }

internal fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

internal fun esc(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** The `{"error":…,"message":…}` body the app's ApiErrorBody reads. */
internal fun apiError(code: String, message: String? = null): JsonObject = buildJsonObject {
    put("error", code)
    message?.let { put("message", it) }
}

internal fun strings(vararg values: String) = JsonArray(values.map(::JsonPrimitive))

private val random = SecureRandom()

/** A fresh unguessable token (base64url, no padding). */
internal fun token(bytes: Int = 24): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
