/*
 * Checks a push data map and turns it into a DocumentProcessed, returning null on any mismatch.
 */
package com.dalvitro.evorag.push

/** Парсинг data-payload push-сообщения. */
object PushMessage {

    const val TYPE = "document_processed"
    const val ID_MAX = 128
    private val ID = Regex("[A-Za-z0-9._:-]{1,$ID_MAX}")

    /** `null` — сообщение другого типа или с некорректными полями. */
    fun parse(data: Map<String, String>): DocumentProcessed? {
        if (data["type"] != TYPE) return null
        val raw = data["documentId"] ?: return null
        val status = DocumentStatus.entries
            .firstOrNull { it.wire == data["status"] } ?: return null
        // Пустой id допустим только для `failed`.
        val id = if (raw.isEmpty() && status == DocumentStatus.FAILED) raw
        else raw.takeIf { ID.matches(it) } ?: return null
        // For example, documentId "" with status "failed" gives an empty id, the same with
        // "indexed" returns null, and a 129-character id fails the regex's 1 to ID_MAX length.
        return DocumentProcessed(id, status)
    }
}
