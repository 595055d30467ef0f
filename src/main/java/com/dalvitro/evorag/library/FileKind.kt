package com.dalvitro.evorag.library

import com.dalvitro.evorag.search.DocumentItem

/**
 * The file kinds the library card can badge with an icon, derived from the `format` (a MIME
 * type or extension) or else from the extension of the document's `sourceRef` or `title`.
 */
enum class FileKind {
    PDF,
    DOCX,
    MARKDOWN,
    TEXT,
    OTHER;

    companion object {
        fun of(item: DocumentItem): FileKind {
            // A non-blank format wins outright. An unrecognised one such as "application/zip"
            // yields OTHER without falling back to sourceRef or title.
            val raw = (item.format?.takeIf { it.isNotBlank() }
                ?: extensionOf(item.sourceRef)
                ?: extensionOf(item.title)
                ?: "").trim().lowercase()
            // "application/pdf" becomes "pdf", and ".PDF" becomes "pdf" because the text was
            // lowercased above.
            val ext = raw.removePrefix(".").substringAfterLast('/')
            return when (ext) {
                "pdf" -> PDF
                "doc", "docx", "vnd.openxmlformats-officedocument.wordprocessingml.document" -> DOCX
                "md", "markdown" -> MARKDOWN
                "txt", "text", "plain" -> TEXT
                else -> OTHER
            }
        }

        /**
         * "report.final.pdf" gives "pdf". A name with no dot or a suffix over five characters
         * gives null, so the next source is tried.
         */
        private fun extensionOf(name: String?): String? =
            name?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 }
    }
}
