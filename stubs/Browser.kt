// Stands in for the user's browser: fetches the URL the app opened (the sign-in service's authorize
// or end-session URL), lets the user sign in or cancel at the sign-in page, and follows https
// redirects until one leaves the web (e.g. com.dalvitro.evorag:/oauth2redirect?code=…&state=…).
package stubs

import java.net.HttpURLConnection
import java.net.URL

internal object Browser {
    private val FORM = Regex("""<form method="post" action="([^"]+)">""")
    private val INPUT = Regex("""<input[^>]*name="([^"]+)"[^>]*value="([^"]*)"""")

    fun visit(start: String, cancel: Boolean): String {
        var url = start
        var form: String? = null
        repeat(10) {
            require(url.startsWith("https://")) { "browser: not an https URL: $url" }
            val c = URL(url).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.connectTimeout = 15_000
            c.readTimeout = 15_000
            form?.let { f ->
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { it.write(f.toByteArray()) }
            }
            val status = c.responseCode
            val body = (if (status < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) }.orEmpty()
            val location = c.getHeaderField("Location")
            c.disconnect()
            val page = FORM.find(body)
            when {
                status in 300..399 && location != null -> {
                    // Only a Location that starts with "/" is joined to the current scheme and
                    // host. Any other relative form is used as it stands, whereas a browser
                    // resolves it against the current URL.
                    val next = if (location.startsWith("/")) url.substring(0, url.indexOf('/', 8)) + location else location
                    if (!next.startsWith("https://")) return next
                    url = next
                    form = null
                }
                status == 200 && page != null -> {
                    // The user signs in as the prefilled user, or cancels.
                    url = unescape(page.groupValues[1])
                    form = (INPUT.findAll(body).map { it.groupValues[1] to unescape(it.groupValues[2]) } +
                        ("do" to if (cancel) "cancel" else "sign-in"))
                        .joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
                }
                else -> {
                    val text = body.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim().take(200)
                    throw IllegalStateException("browser: $url answered $status without a way back to the app: $text")
                }
            }
        }
        throw IllegalStateException("browser: too many redirects from $start")
    }

    private fun unescape(s: String) =
        s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
}
