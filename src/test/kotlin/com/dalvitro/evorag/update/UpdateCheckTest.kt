/*
 * Drives UpdateCheck.check over an in-memory release: a version file, a SHA256SUMS listing of it
 * and the APK, a base64 signature of that listing made with a per-instance EC key, and the APK.
 * Deps serves these by name, records fetched and removed names, and can throw on one name to act
 * as a broken connection. Each test alters one file and expects the matching UpdateStatus.
 */
package com.dalvitro.evorag.update

import com.dalvitro.evorag.settings.BuildChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class UpdateCheckTest {
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val trusted = listOf(Base64.getEncoder().encodeToString(keys.public.encoded))

    /**
     * Returns the signature base64-encoded as bytes, the form SHA256SUMS.sig is served in.
     */
    private fun sign(bytes: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
        initSign(keys.private)
        update(bytes)
        Base64.getEncoder().encode(sign())
    }

    /** The files of a signed release; [sums] replaces the listing, [apk] the served APK bytes. */
    private fun release(version: String = "1.1.0", sums: String? = null, apk: ByteArray = APK): MutableMap<String, ByteArray> {
        val v = "$version\n".toByteArray()
        // The default listing always hashes APK, even when apk is replaced, so a swapped body no
        // longer matches its listed hash.
        val s = (sums ?: "${ReleaseSign.sha256Hex(v)}  version\n${ReleaseSign.sha256Hex(APK)}  evo-rag-$version.apk\n").toByteArray()
        return mutableMapOf("version" to v, "SHA256SUMS" to s, "SHA256SUMS.sig" to sign(s), "evo-rag-$version.apk" to apk)
    }

    /** Serves [files] by name; a download's path is the file name. */
    private class Deps(val files: Map<String, ByteArray>, val failOn: String? = null) : UpdateDeps {
        val fetched = mutableListOf<String>()
        val removed = mutableListOf<String>()
        override fun fetch(url: String): FetchResult {
            val name = url.removePrefix("$BASE/")
            fetched += name
            if (name == failOn) throw IOException("reset")
            return files[name]?.let { FetchResult.Ok(it) } ?: FetchResult.NotFound
        }
        /**
         * A download's path is the bare file name, which sha256File looks up again. An unknown
         * name or failOn gives null.
         */
        override fun download(url: String): String? = url.removePrefix("$BASE/").takeIf { it in files && it != failOn }
        override fun sha256File(path: String) = ReleaseSign.sha256Hex(files.getValue(path))
        override fun remove(path: String) { removed += path }
    }

    /**
     * Defaults: DEV channel, current version 1.0.0-dev.413, downloads on, only the test key
     * trusted.
     */
    private fun check(files: Map<String, ByteArray>, download: Boolean = true, channel: BuildChannel = BuildChannel.DEV,
                      keys: List<String> = trusted, current: String = "1.0.0-dev.413") =
        UpdateCheck.check(UpdateOptions(BASE, channel, current, download, keys), Deps(files))

    @Test
    fun verifiedDownloadOrAvailable() {
        assertEquals(UpdateStatus.Downloaded("1.1.0", "evo-rag-1.1.0.apk"), check(release()))
        val deps = Deps(release())
        assertEquals(UpdateStatus.Available("1.1.0"), UpdateCheck.check(UpdateOptions(BASE, BuildChannel.DEV, "1.0.0", false, trusted), deps))
        // Only the version file is fetched, so no listing or signature is read before reporting
        // Available.
        assertEquals("without a download only the version is read", listOf("version"), deps.fetched)
    }

    @Test
    fun everyVerifyFailReason() {
        fun failed(reason: VerifyFailReason) = UpdateStatus.VerifyFailed(reason)
        // A leading "v" is VERSION_MALFORMED. A missing listing and a missing signature both give
        // SIGNATURE_MISSING.
        assertEquals(failed(VerifyFailReason.VERSION_MALFORMED), check(release().apply { put("version", "v1.1.0\n".toByteArray()) }))
        assertEquals(failed(VerifyFailReason.SIGNATURE_MISSING), check(release().apply { remove("SHA256SUMS.sig") }))
        assertEquals(failed(VerifyFailReason.SIGNATURE_MISSING), check(release().apply { remove("SHA256SUMS") }))
        // The pinned release key stays in force by default: a release signed by another key is refused,
        // and its download is not kept.
        val untrusted = Deps(release())
        // With only PUBLIC_KEYS_B64 trusted, the test key's signature fails and the downloaded APK
        // is passed to remove.
        assertEquals(failed(VerifyFailReason.SIGNATURE_INVALID),
            UpdateCheck.check(UpdateOptions(BASE, BuildChannel.DEV, "1.0.0", true, ReleaseSign.PUBLIC_KEYS_B64), untrusted))
        assertEquals(listOf("evo-rag-1.1.0.apk"), untrusted.removed)
        assertEquals(failed(VerifyFailReason.SIGNATURE_INVALID), check(release().apply { put("SHA256SUMS", "x".toByteArray()) }))
        // An unparsable listing is SUMS_MALFORMED. A wrong or absent version hash is
        // VERSION_MISMATCH. An APK named for another version is FILE_NOT_LISTED.
        assertEquals(failed(VerifyFailReason.SUMS_MALFORMED), check(release(sums = "not a sums file\n")))
        val apkLine = "${ReleaseSign.sha256Hex(APK)}  evo-rag-1.1.0.apk\n"
        assertEquals(failed(VerifyFailReason.VERSION_MISMATCH), check(release(sums = "${"0".repeat(64)}  version\n$apkLine")))
        assertEquals(failed(VerifyFailReason.VERSION_MISMATCH), check(release(sums = apkLine)))
        val versionLine = "${ReleaseSign.sha256Hex("1.1.0\n".toByteArray())}  version\n"
        assertEquals(failed(VerifyFailReason.FILE_NOT_LISTED), check(release(sums = versionLine + "${ReleaseSign.sha256Hex(APK)}  evo-rag-1.0.9.apk\n")))

        // The served bytes differ from the listed hash, so sha256File disagrees after download.
        val deps = Deps(release(apk = "tampered".toByteArray()))
        assertEquals(failed(VerifyFailReason.HASH_MISMATCH), UpdateCheck.check(UpdateOptions(BASE, BuildChannel.DEV, "1.0.0", true, trusted), deps))
        assertEquals("the unverified download is removed", listOf("evo-rag-1.1.0.apk"), deps.removed)
    }

    @Test
    fun networkFailures() {
        // failing throws IOException on one name. A failure on the version, the signature or the
        // APK, and an IllegalStateException from download, all end as NetworkFailed instead of
        // escaping.
        fun failing(name: String) = UpdateCheck.check(UpdateOptions(BASE, BuildChannel.DEV, "1.0.0", true, trusted), Deps(release(), name))
        assertEquals(UpdateStatus.NetworkFailed, failing("version"))
        assertEquals(UpdateStatus.NetworkFailed, failing("SHA256SUMS.sig"))
        assertEquals("a download that fails", UpdateStatus.NetworkFailed, failing("evo-rag-1.1.0.apk"))
        val broken = object : UpdateDeps by Deps(release()) {
            override fun download(url: String): String = throw IllegalStateException("update dir")
        }
        assertEquals("an unusable cache folder", UpdateStatus.NetworkFailed,
            UpdateCheck.check(UpdateOptions(BASE, BuildChannel.DEV, "1.0.0", true, trusted), broken))
    }

    @Test
    fun onlyNewerReleasesCount() {
        assertEquals("nothing published", UpdateStatus.None, check(emptyMap()))
        // Equal or older versions give None, while dev.414 is newer than dev.413. A RELEASE build
        // skips 2.0.0-dev.1 despite its higher number. An unreadable current "dev" counts as older
        // than 0.0.1.
        assertEquals(UpdateStatus.None, check(release("1.0.0-dev.400")))
        assertEquals(UpdateStatus.None, check(release("1.0.0-dev.413")))
        assertEquals(UpdateStatus.None, check(release("1.1.0"), current = "1.1.0"))
        assertEquals(UpdateStatus.Available("1.0.0-dev.414"), check(release("1.0.0-dev.414"), download = false))
        assertEquals("a RELEASE build ignores dev versions", UpdateStatus.None,
            check(release("2.0.0-dev.1"), channel = BuildChannel.RELEASE, current = "1.0.0"))
        assertEquals(UpdateStatus.Available("1.0.1"), check(release("1.0.1"), download = false, channel = BuildChannel.RELEASE, current = "1.0.0"))
        assertTrue("an unreadable current version is older", check(release("0.0.1"), download = false, current = "dev") is UpdateStatus.Available)
    }

    private companion object {
        const val BASE = "https://updates.example"
        val APK = "PK apk bytes".toByteArray()
    }
}
