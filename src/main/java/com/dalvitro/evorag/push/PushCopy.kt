/*
 * Picks the notification text resource for a document status; because the when is exhaustive, a
 * new status cannot compile without its own string.
 */
package com.dalvitro.evorag.push

import com.dalvitro.evorag.R
import com.dalvitro.evorag.text.UiText
import com.dalvitro.evorag.text.text

object PushCopy {
    fun of(status: DocumentStatus): UiText = when (status) {
        DocumentStatus.INDEXED -> text(R.string.rag_push_indexed)
        DocumentStatus.FAILED -> text(R.string.rag_push_failed)
    }
}
