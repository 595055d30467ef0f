/*
 * Enumerates two task kinds, WRITE and READ, with no further data.
 */
package com.dalvitro.evorag.net

enum class TaskKind {
    WRITE,
    READ,
}
