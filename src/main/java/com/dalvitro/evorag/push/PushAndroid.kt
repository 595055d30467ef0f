/*
 * Holds Android helpers for push. notificationsAllowed is true below API 33 and otherwise only
 * when POST_NOTIFICATIONS is granted. ACTION_OPEN_LIBRARY marks the intent fired by a notification
 * tap.
 */
package com.dalvitro.evorag.push

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

fun notificationsAllowed(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        context.checkSelfPermission(
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

/** Экшен Intent-а MainActivity для тапа по уведомлению (`PushNotifier`). */
const val ACTION_OPEN_LIBRARY = "com.dalvitro.evorag.action.OPEN_LIBRARY"
