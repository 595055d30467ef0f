package com.dalvitro.evorag.library

import com.dalvitro.evorag.search.DocumentItem
import org.junit.Assert.assertEquals
import org.junit.Test

class DocumentLabelsTest {
    @Test
    fun fileKindComesFromTheFormatElseTheFileNameElseTheTitle() {
        val cases = listOf(
            DocumentItem(format = "application/pdf", sourceRef = "a.md") to FileKind.PDF,
            DocumentItem(format = "text/markdown") to FileKind.MARKDOWN,
            DocumentItem(format = "text/plain") to FileKind.TEXT,
            DocumentItem(format = ".DOCX") to FileKind.DOCX,
            DocumentItem(format = "application/zip", sourceRef = "a.pdf") to FileKind.OTHER,
            DocumentItem(format = " ", sourceRef = "notes.final.TXT", title = "x.pdf") to FileKind.TEXT,
            DocumentItem(sourceRef = "archive.backup", title = "Guide.md") to FileKind.MARKDOWN,
            DocumentItem(sourceRef = "README", title = "Untitled") to FileKind.OTHER,
        )
        for ((item, kind) in cases) assertEquals("$item", kind, FileKind.of(item))
    }

    @Test
    fun statusAndDateComeFromIndexedAt() {
        assertEquals(DocumentStatus.INDEXED, DocumentStatus.of(DocumentItem(indexedAt = "soon")))
        assertEquals(DocumentStatus.INDEXING, DocumentStatus.of(DocumentItem(indexedAt = "  ")))
        assertEquals(DocumentStatus.INDEXING, DocumentStatus.of(DocumentItem()))
        for (date in listOf(" 2025-12-26T18:33:12Z ", "2025-12-26", "2025-12-26 08:00")) assertEquals("2025-12-26", DateLabel.of(date))
        for (notADate in listOf(null, "", "soon", "26.12.2025", "2025-12-26X")) assertEquals(null, DateLabel.of(notADate))
    }
}
