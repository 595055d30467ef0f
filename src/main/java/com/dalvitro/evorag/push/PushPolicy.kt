package com.dalvitro.evorag.push

import com.dalvitro.evorag.text.UiText

/**
 * Pure push policy: what a `DocumentProcessed` event produces and where
 * a tap opens. No `Notification`/`Activity` dependency, so the gates and
 * mapping are pure functions without an Android context.
 */
object PushPolicy {

    /** The user-visible text, or null when the event must not be shown. */
    fun notificationText(
        event: DocumentProcessed,
        signedIn: Boolean,
        notifyOn: Boolean,
        permissionGranted: Boolean,
    ): UiText? =
        if (signedIn && notifyOn && permissionGranted) PushCopy.of(event.status) else null

    /** A tap opens the library only while signed in. */
    fun opensLibrary(signedIn: Boolean): Boolean = signedIn
}
