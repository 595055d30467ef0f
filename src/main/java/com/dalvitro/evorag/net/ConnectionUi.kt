package com.dalvitro.evorag.net

/** То, что видит интерфейс: статус плашки и длина очереди. */
data class ConnectionUi(
    val status: ConnectionStatus? = null,
    val queued: Int = 0,
)
