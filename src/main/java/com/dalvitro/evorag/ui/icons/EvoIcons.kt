package com.dalvitro.evorag.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's icon set: one name per meaning, so screens never pick a Material icon themselves.
 * All outlined; the back arrow is auto-mirrored for right-to-left layouts.
 */
object EvoIcons {
    val search: ImageVector get() = Icons.Outlined.Search
    val folder: ImageVector get() = Icons.Outlined.Folder
    val settings: ImageVector get() = Icons.Outlined.Settings
    val arrowBack: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowBack
    val hourglassEmpty: ImageVector get() = Icons.Outlined.HourglassEmpty
    val refresh: ImageVector get() = Icons.Outlined.Refresh
    val error: ImageVector get() = Icons.Outlined.ErrorOutline
    val checkCircle: ImageVector get() = Icons.Outlined.CheckCircle
    val uploadFile: ImageVector get() = Icons.Outlined.UploadFile
    val download: ImageVector get() = Icons.Outlined.Download
    val bugReport: ImageVector get() = Icons.Outlined.BugReport
    val delete: ImageVector get() = Icons.Outlined.Delete
}
