/*
 * Groups the report form's callbacks into one object to pass, covering opening, editing, image
 * picks and sending.
 */
package com.dalvitro.evorag.ui

import android.net.Uri
import com.dalvitro.evorag.report.ReportKind

class ReportActions(
    val onOpen: () -> Unit,
    val onKind: (ReportKind) -> Unit,
    val onBody: (String) -> Unit,
    val onSend: () -> Unit,
    val onClose: () -> Unit,
    val onPick: (List<Uri>) -> Unit,
    val onRemoveImage: (Int) -> Unit,
)
