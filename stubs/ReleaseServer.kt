// Stands in for the release server behind the update hosts: serves `{base}/version`, `SHA256SUMS`,
// `SHA256SUMS.sig` (base64 DER SHA256withECDSA) and `evo-rag-<version>.apk` of the published release,
// 404 before any. It signs with its own P-256 key (or a key a test hands in); the app's pinned release
// key does not trust its own key, so the app refuses these releases, as it should.
package stubs

import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class ReleaseServer {
    private val ownKey: KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    @Volatile private var files: Map<String, ByteArray> = emptyMap()

    fun publish(version: String, signer: KeyPair?) {
        require(version.isNotBlank() && version.none { it.isWhitespace() || it == '/' }) { "release: bad version \"$version\"" }
        val versionFile = "$version\n".toByteArray()
        val apkName = "evo-rag-$version.apk"
        val apk = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("release.txt"))
                zip.write("evo-rag $version\n".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()
        val sums = "${sha256Hex(versionFile)}  version\n${sha256Hex(apk)}  $apkName\n".toByteArray()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign((signer ?: ownKey).private)
            update(sums)
            Base64.getEncoder().encodeToString(sign())
        }
        files = mapOf("version" to versionFile, "SHA256SUMS" to sums, "SHA256SUMS.sig" to "$signature\n".toByteArray(), apkName to apk)
        StandIns.note("[release] published $version")
    }

    fun handle(call: Call) {
        if (call.method != "GET") return call.json(405, apiError("method_not_allowed"))
        val bytes = files[call.path.removePrefix("/")]
            ?: return call.send(404, "not found\n".toByteArray(), "text/plain; charset=utf-8")
        if (call.path.endsWith(".apk")) StandIns.note("[release] sent ${call.path.removePrefix("/")}") // a download shows in the start
        call.send(200, bytes, if (call.path.endsWith(".apk")) "application/vnd.android.package-archive" else "text/plain; charset=utf-8")
    }

    companion object {
        /** The update hosts the app names (MainActivity and BuildConfig). */
        val HOSTS = setOf("alpha-download.example", "beta-download.example", "personal-download-dev.example", "org-download-dev.example")
    }
}
