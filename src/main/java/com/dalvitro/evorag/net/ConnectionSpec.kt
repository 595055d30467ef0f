package com.dalvitro.evorag.net

/** Настройки плашки соединения и повторов — в одном месте. */
object ConnectionSpec {
    /** Переподключение идёт автоматически. */
    const val AUTO_RECONNECT: Boolean = true

    /** Интервал опроса сети в офлайне. */
    const val OFFLINE_POLL_MS: Long = 1_000

    /** Сколько показываем «соединение восстановлено», прежде чем плашка уйдёт. */
    const val CONNECTED_FLASH_MS: Long = 1_000

    /** Сколько проблема должна жить, прежде чем плашка появится. */
    const val SHOW_AFTER_MS: Long = 2_000

    /** Кнопка ручного переподключения не показывается. */
    const val MANUAL_RECONNECT_BUTTON: Boolean = false
}
