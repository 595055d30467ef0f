/*
 * Posts the system notification about a new app release. show makes sure the channel exists,
 * builds a tap intent into MainActivity and posts under a fixed tag and id, so a newer release
 * replaces the earlier notice.
 */
package com.dalvitro.evorag.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dalvitro.evorag.MainActivity
import com.dalvitro.evorag.R

/** The "update available / ready to install" notification. */
object UpdateNotifier {

    private const val CHANNEL_ID = "app_update"
    private const val TAG = "app_update"
    private const val ID = 1
    private const val REQUEST_CODE = 2

    /** [autoDownloaded]: the release is already downloaded and verified, ready to install. */
    fun show(context: Context, version: String, autoDownloaded: Boolean) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // A channel must exist before posting on API 26 and later; creating it again with the same
        // id does not add a duplicate.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.rag_update_notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
        // The tap brings back the running MainActivity, whose Settings show the update.
        val tap = PendingIntent.getActivity(
            context,
            REQUEST_CODE,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val text = context.getString(
            if (autoDownloaded) R.string.rag_update_notification_ready
            else R.string.rag_update_notification_available,
            version,
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(TAG, ID, notification)
    }
}
