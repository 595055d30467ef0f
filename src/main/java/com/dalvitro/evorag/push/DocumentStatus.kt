/*
 * Maps each document status to the string it carries in a push payload.
 */
package com.dalvitro.evorag.push

/** Статусы документа в push-сообщении; [wire] — значение в payload. */
enum class DocumentStatus(val wire: String) {
    INDEXED("indexed"),
    FAILED("failed"),
}
