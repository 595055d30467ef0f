/*
 * Posts and clears system notifications about processed documents. show makes sure the channel
 * exists, builds a tap intent into MainActivity and posts under a fixed tag with an id taken from
 * documentId. cancelAll removes only the notifications that carry that tag.
 */
package com.dalvitro.evorag.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dalvitro.evorag.MainActivity
import com.dalvitro.evorag.R

/** Системное уведомление о готовом или упавшем документе. */
object PushNotifier {

    private const val CHANNEL_ID = "upload_result"
    private const val TAG = "document_processed"
    private const val REQUEST_CODE = 1

    fun show(context: Context, event: DocumentProcessed, body: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // A channel must exist before posting on API 26 and later; creating it again with the same
        // id does not add a duplicate.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.rag_push_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
        // Тап открывает MainActivity с экшеном ACTION_OPEN_LIBRARY.
        val tap = PendingIntent.getActivity(
            context,
            REQUEST_CODE,
            Intent(context, MainActivity::class.java)
                .setAction(ACTION_OPEN_LIBRARY)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The tap PendingIntent built above reuses a MainActivity already in the task and clears
        // what lies above it. setAutoCancel removes the notification once it is tapped.
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Тег и id по documentId: новое событие того же документа заменяет прежнее.
        manager.notify(TAG, event.documentId.hashCode(), notification)
    }

    /** Гасит все показанные уведомления о документах. */
    fun cancelAll(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Any failure, even an Error, is swallowed, so clearing never throws to the caller.
        try {
            for (sent in manager.activeNotifications
                .filter { it.tag == TAG }) {
                manager.cancel(sent.tag, sent.id)
            }
        } catch (_: Throwable) {
        }
    }
}
