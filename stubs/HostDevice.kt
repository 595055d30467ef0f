/*
 * The host's device: its network (ConnectivityManager and the registered network callbacks), FCM
 * handing tokens and data messages to the messaging service, and the posted notifications.
 */
@file:Suppress("DEPRECATION") // Robolectric's connectivity keys the active network by NetworkInfo

package stubs

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.service.notification.StatusBarNotification
import com.dalvitro.evorag.push.EvoMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class HostDevice(private val app: Application) {

    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private val notifier = app.getSystemService(NotificationManager::class.java)!!
    private val messaging by lazy { Robolectric.buildService(EvoMessagingService::class.java).create().get() }

    private fun callbacks() = shadowOf(connectivity).networkCallbacks.toList()

    /** Turns the device's network on (an internet-capable, validated Wi-Fi) or off, and tells the callbacks. */
    fun network(on: Boolean, notify: Boolean = true) {
        val shadow = shadowOf(connectivity)
        val before = connectivity.activeNetwork
        if (on) {
            shadow.setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
            )
            shadow.setDefaultNetworkActive(true)
            val network = connectivity.activeNetwork ?: throw IllegalStateException("no active network")
            val caps = capabilities()
            shadow.setNetworkCapabilities(network, caps)
            // Every registered callback is told, whatever network request it was registered with,
            // and only onAvailable and onCapabilitiesChanged are called; Android calls back only
            // the callbacks whose request matches the network, and it also reports link-property
            // changes.
            if (notify) callbacks().forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) }
        } else {
            shadow.setActiveNetworkInfo(null)
            shadow.setDefaultNetworkActive(false)
            if (notify && before != null) callbacks().forEach { it.onLost(before) }
        }
    }

    private fun capabilities(): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
        val shadow = shadowOf(it)
        shadow.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun pushToken(token: String) = messaging.onNewToken(token)

    fun push(data: Map<String, String>) =
        messaging.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build())

    private val notifications: List<StatusBarNotification>
        get() = notifier.activeNotifications.toList()

    /** The posted notifications as numbered lines: `n. title — text`. */
    fun notificationLines(): List<String> = notifications.mapIndexed { index, sent ->
        val extras = sent.notification.extras
        "${index + 1}. ${extras.getCharSequence(Notification.EXTRA_TITLE) ?: ""} — ${extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}"
    }.ifEmpty { listOf("(no notifications)") }

    /** Taps notification [number]: cancels it when auto-cancel is set and returns the intent it sends. */
    fun tapNotification(number: Int): Intent {
        val sent = notifications.getOrNull(number - 1) ?: throw IllegalArgumentException("no notification $number")
        val pending = sent.notification.contentIntent ?: throw IllegalStateException("notification $number has no tap action")
        if ((sent.notification.flags and Notification.FLAG_AUTO_CANCEL) != 0) {
            notifier.cancel(sent.tag, sent.id)
        }
        // The saved intent is returned but never sent, so nothing is launched here, whereas on a
        // device the tap itself fires the notification's content intent.
        return shadowOf(pending).savedIntent
    }
}
