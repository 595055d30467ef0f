package com.dalvitro.evorag.update

/**
 * Runs an update check, reporting [onDownloading] when a download starts and invoking
 * [cleanup] on a verify failure.
 */
class UpdateRunner(
    private val deps: UpdateDeps,
    private val cleanup: () -> Unit,
) {
    fun run(options: UpdateOptions, onDownloading: () -> Unit): UpdateStatus {
        // Delegates every call to deps except download, which reports onDownloading before each
        // attempt, even one that later returns null.
        val watching = object : UpdateDeps by deps {
            override fun download(url: String): String? {
                onDownloading()
                return deps.download(url)
            }
        }
        val result = UpdateCheck.check(options, watching)
        if (result is UpdateStatus.VerifyFailed) runCatching { cleanup() } // cleanup failure never masks the verify failure
        return result
    }
}
