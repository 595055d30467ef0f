package com.dalvitro.evorag.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/** Hands a downloaded APK to the system package installer. */
object UpdateInstaller {

    enum class Result { OPENED, NEEDS_PERMISSION, FAILED }

    /** Must match the FileProvider authority in the manifest. */
    private const val AUTHORITY = "com.dalvitro.evorag.updates"
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * Opens the installer for the APK at [path] through a content URI the installer may read.
     * [Result.NEEDS_PERMISSION] when this app may not yet request installs (API 26+).
     */
    fun open(context: Context, path: String): Result {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            return Result.NEEDS_PERMISSION
        }
        return try {
            // Throws IllegalArgumentException for a file outside the provider's paths.
            val uri = FileProvider.getUriForFile(context, AUTHORITY, File(path))
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
            Result.OPENED
        } catch (e: ActivityNotFoundException) {
            Result.FAILED
        } catch (e: IllegalArgumentException) {
            Result.FAILED
        }
    }
}
