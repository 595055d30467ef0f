package com.dalvitro.evorag.update

import com.dalvitro.evorag.settings.BuildChannel
import java.io.IOException

/**
 * One update check against the release server at [UpdateOptions.base]:
 *
 * 1. `version` names the published release; a missing file means nothing is published.
 * 2. Only a release newer than the running build counts; a RELEASE build ignores `-dev` ones.
 * 3. The APK is downloaded with `SHA256SUMS`; before it is kept, the sums must carry a valid
 *    signature (`SHA256SUMS.sig`) by a trusted key, list the `version` file with the hash of the
 *    one just read, and list the APK, whose downloaded bytes must hash to the listed value.
 */
object UpdateCheck {

    /**
     * Never throws: an I/O failure, or any other failure to fetch or store a file (such as an
     * unusable cache folder), is [UpdateStatus.NetworkFailed], so the caller always gets a result.
     */
    fun check(options: UpdateOptions, deps: UpdateDeps): UpdateStatus = try {
        run(options, deps)
    } catch (e: IOException) {
        UpdateStatus.NetworkFailed
    } catch (e: RuntimeException) {
        UpdateStatus.NetworkFailed
    }

    private fun run(options: UpdateOptions, deps: UpdateDeps): UpdateStatus {
        val base = options.base
        val versionBytes = when (val r = deps.fetch("$base/$VERSION_FILE")) {
            is FetchResult.Ok -> r.bytes
            FetchResult.NotFound -> return UpdateStatus.None
        }
        val latest = Version.parseFile(String(versionBytes, Charsets.UTF_8))
            ?: return UpdateStatus.VerifyFailed(VerifyFailReason.VERSION_MALFORMED)
        if (options.channel == BuildChannel.RELEASE && latest.dev != null) return UpdateStatus.None
        // An unreadable current version name counts as older than any release.
        val current = Version.parse(options.current.trim())
        if (current != null && latest <= current) return UpdateStatus.None
        val version = latest.toString()
        if (!options.download) return UpdateStatus.Available(version)

        // Without the signed sums nothing can be trusted, so a missing sums file counts as a
        // missing signature too.
        val sums = (deps.fetch("$base/$SUMS_FILE") as? FetchResult.Ok)?.bytes
            ?: return UpdateStatus.VerifyFailed(VerifyFailReason.SIGNATURE_MISSING)
        val sig = (deps.fetch("$base/$SIG_FILE") as? FetchResult.Ok)?.bytes
            ?: return UpdateStatus.VerifyFailed(VerifyFailReason.SIGNATURE_MISSING)
        // The APK comes with the sums; it is kept only once every check below holds.
        val apkName = "evo-rag-$version.apk"
        val path = deps.download("$base/$apkName") ?: return UpdateStatus.NetworkFailed
        val failed = verify(options, versionBytes, sums, sig, apkName, path, deps)
        if (failed != null) {
            deps.remove(path)
            return UpdateStatus.VerifyFailed(failed)
        }
        return UpdateStatus.Downloaded(version, path)
    }

    private fun verify(
        options: UpdateOptions,
        versionBytes: ByteArray,
        sums: ByteArray,
        sig: ByteArray,
        apkName: String,
        path: String,
        deps: UpdateDeps,
    ): VerifyFailReason? {
        if (!ReleaseSign.verifySums(sums, String(sig, Charsets.UTF_8), options.trustedKeys)) {
            return VerifyFailReason.SIGNATURE_INVALID
        }
        val listed = ReleaseSign.parseSums(String(sums, Charsets.UTF_8)) ?: return VerifyFailReason.SUMS_MALFORMED
        if (listed[VERSION_FILE] != ReleaseSign.sha256Hex(versionBytes)) return VerifyFailReason.VERSION_MISMATCH
        val expected = listed[apkName] ?: return VerifyFailReason.FILE_NOT_LISTED
        return if (deps.sha256File(path) != expected) VerifyFailReason.HASH_MISMATCH else null
    }

    private const val VERSION_FILE = "version"
    private const val SUMS_FILE = "SHA256SUMS"
    private const val SIG_FILE = "SHA256SUMS.sig"
}
