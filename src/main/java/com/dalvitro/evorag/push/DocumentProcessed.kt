package com.dalvitro.evorag.push

/** Событие обработки загруженного документа. */
class DocumentProcessed(val documentId: String, val status: DocumentStatus) {

    // documentId в строковое представление не попадает.
    override fun toString(): String = "DocumentProcessed(status=$status)"
}
