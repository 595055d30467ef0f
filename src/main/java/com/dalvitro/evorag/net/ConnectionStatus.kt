package com.dalvitro.evorag.net

/**
 * Компактная плашка соединения.
 *
 * null в [ConnectionUi.status] — плашка не показывается.
 */
enum class ConnectionStatus {
    CONNECTING,
    RECONNECTING,
    OFFLINE,
    /**
     * Shown only briefly, as the recovery flash.
     */
    CONNECTED,
}
