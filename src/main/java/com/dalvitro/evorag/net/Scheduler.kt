package com.dalvitro.evorag.net

/** Шов планировщика: отложенный запуск задач и текущее время. */
interface Scheduler {
    /**
     * Поставить задачу в очередь.
     *
     * @return handle задачи для отмены.
     */
    fun schedule(delayMs: Long, task: () -> Unit): Cancelable

    /** Текущее время в миллисекундах. */
    fun nowMillis(): Long
}
