/*
 * Handles incoming Firebase messages and token changes for the app. A message goes through
 * PushMessage.parse, then through PushPolicy with the sign-in, setting and permission state. Only
 * a non-null text reaches PushNotifier, and a new token is handed to AppServices.
 */
package com.dalvitro.evorag.push

import com.dalvitro.evorag.AppServices
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Принимает push об обработке документа и показывает уведомление. */
class EvoMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = PushMessage.parse(message.data) ?: return
        val context = applicationContext
        // PushPolicy решает, показывать ли уведомление и с каким текстом.
        val text = PushPolicy.notificationText(
            data,
            AppServices.signedIn(context),
            AppServices.notifyOn(context),
            notificationsAllowed(context),
        ) ?: return
        PushNotifier.show(context, data, text.resolve(context))
    }

    override fun onNewToken(token: String) {
        AppServices.onNewPushToken(applicationContext, token)
    }
}
