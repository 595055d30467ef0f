/*
 * Runs keyed requests on the runner executor and retries them after a Retry result or while the
 * network is down; the same retry history drives a connection banner. submit registers an Entry in
 * entries and calls attempt. attempt either schedules an offline poll or hands the task to runner,
 * and finish then removes, retries or cancels the entry. markProblemLocked and clearProblemLocked
 * track when trouble began. publish recomputes the banner and posts it through deliver only when
 * it changed. All mutable state is guarded by lock, and onDone, onCancel and onUi are posted
 * through deliver after the lock is released.
 */
package com.dalvitro.evorag.net

import com.dalvitro.evorag.search.ApiResult
import com.dalvitro.evorag.search.FailureKind
import java.util.concurrent.Executor

/**
 * Очередь запросов с повторами при сбоях и плашкой состояния соединения.
 *
 * Задача с тем же ключом вытесняет прежнюю живую задачу; для WRITE новая задача отклоняется.
 */
class ConnectionManager(
    private val scheduler: Scheduler,
    private val network: NetworkState,
    private val random: RandomSource,
    private val runner: Executor,
    private val deliver: Executor,
    private val probe: () -> Boolean,
    private val onUi: (ConnectionUi) -> Unit,
) {
    /**
     * The manager compares entries by identity, so a replaced Entry is ignored by attempt and
     * finish even if its timer or runner job still fires.
     */
    private class Entry(
        val key: String,
        val cancellable: Boolean,
        val run: () -> Attempt<*>,
        val onDone: (Any?) -> Unit,
        val onCancel: () -> Unit,
    ) {
        /**
         * Counts consecutive Retry results. finish increments it, clearProblemLocked resets it to
         * 0 for every entry, and compute reads it to choose RECONNECTING.
         */
        var failures = 0
        /**
         * Stays true while the task is on runner, so attempt cannot start the same entry twice.
         */
        var running = false
        /**
         * True while the entry is offline or backing off; kick, cancelQueued and the queued count
         * select entries by this flag.
         */
        var waiting = false
        var cancelled = false
        /**
         * The pending offline-poll or backoff timer for this entry.
         */
        var timer: Cancelable? = null
    }

    private val lock = Any()
    private val entries = LinkedHashMap<String, Entry>()

    /**
     * Holds the scheduler time of the first problem since the last clear; null means there is no
     * problem.
     */
    private var problemSince: Long? = null
    private var showTimer: Cancelable? = null
    /**
     * Stays true for CONNECTED_FLASH_MS after a recovery; markProblemLocked turns it off.
     */
    private var flashing = false
    private var flashTimer: Cancelable? = null

    /**
     * The last value posted to onUi, so publish can skip duplicates.
     */
    private var last = ConnectionUi()

    /**
     * Ставит запрос в очередь. Возвращает false, если запрос не принят.
     *
     * Если по [key] уже есть живая задача: при [kind] == WRITE новая отклоняется,
     * иначе прежняя отменяется и заменяется новой.
     */
    fun <T> submit(
        key: String,
        kind: TaskKind,
        run: () -> Attempt<T>,
        onDone: (T) -> Unit,
        cancellable: Boolean = false,
        onCancel: () -> Unit = {},
    ): Boolean {
        // The value cast here always comes from this entry's own run, which returns Attempt<T>.
        val entry = Entry(key, cancellable, run, { @Suppress("UNCHECKED_CAST") onDone(it as T) }, onCancel)
        synchronized(lock) {
            val current = entries[key]
            // For a non-WRITE task the old entry is only flagged as cancelled. If it is still
            // running, finish later discards its result without calling either callback.
            if (current != null && !current.cancelled) {
                if (kind == TaskKind.WRITE) return false
                current.cancelled = true
                current.timer?.cancel()
            }
            entries[key] = entry
        }
        attempt(entry)
        return true
    }

    /** Сразу повторяет все ждущие запросы. */
    fun kick() {
        val waiting = synchronized(lock) {
            // Only idle waiting entries are picked; their timers are cancelled so the scheduled
            // retry does not run a second time.
            entries.values.filter { it.waiting && !it.running && !it.cancelled }
                .onEach { it.timer?.cancel(); it.timer = null }
        }
        for (entry in waiting) attempt(entry)
        publish()
    }

    /** Запрос больше не нужен: снимается без вызова onCancel. */
    fun drop(key: String) {
        synchronized(lock) {
            entries.remove(key)?.let {
                it.cancelled = true
                it.timer?.cancel()
                // No entries left means nothing is waiting, so the banner clears without the
                // CONNECTED flash.
                if (entries.isEmpty()) clearProblemLocked(false)
            }
        }
        publish()
    }

    /** Пересчитывает и публикует состояние плашки. */
    fun refresh() = publish()

    /** Отменяет ждущие отменяемые запросы и вызывает их onCancel. */
    fun cancelQueued() {
        val dropped = synchronized(lock) {
            // Running entries are left alone even if they are cancellable.
            val queued = entries.values.filter { it.cancellable && it.waiting && !it.running && !it.cancelled }
            for (entry in queued) {
                entry.cancelled = true
                entry.timer?.cancel()
                entries.remove(entry.key)
            }
            if (entries.isEmpty()) clearProblemLocked(false)
            queued
        }
        for (entry in dropped) deliver.execute(entry.onCancel)
        publish()
    }

    private fun attempt(entry: Entry) {
        val offline = synchronized(lock) {
            // Stops cancelled entries, entries already running, and entries replaced under the
            // same key; a stale timer ends here.
            if (entry.cancelled || entry.running || entries[entry.key] !== entry) return
            // Offline checks do not count as failures; the entry keeps polling every
            // OFFLINE_POLL_MS until the network returns.
            val offline = !network.isAvailable()
            if (offline) {
                entry.waiting = true
                markProblemLocked()
                entry.timer?.cancel()
                entry.timer =
                    scheduler.schedule(ConnectionSpec.OFFLINE_POLL_MS) { attempt(entry) }
            } else {
                entry.running = true
                entry.waiting = false
                entry.timer = null
            }
            offline
        }
        if (offline) {
            publish()
            return
        }
        runner.execute {
            // A null result marks a task that threw.
            val result: Attempt<*>? = try {
                // Перед повтором сначала дёшево проверяем соединение.
                if (entry.failures > 0 && !probe()) Attempt.Retry
                else entry.run()
            } catch (e: Exception) {
                // Сбой самой задачи: запрос снимается, вызывающий получает onCancel.
                null
            }
            finish(entry, result)
        }
    }

    private fun finish(entry: Entry, result: Attempt<*>?) {
        var callback: (() -> Unit)? = null
        var recovered = false
        var retryNow = false
        synchronized(lock) {
            entry.running = false
            // An entry dropped or replaced during its run has its result discarded silently.
            if (entry.cancelled || entries[entry.key] !== entry) return
            when (result) {
                null -> {
                    entries.remove(entry.key)
                    callback = entry.onCancel
                    // As in drop: with nothing left waiting the banner goes, without the flash.
                    if (entries.isEmpty()) clearProblemLocked(false)
                }
                is Attempt.Done -> {
                    entries.remove(entry.key)
                    val value = result.value
                    callback = { entry.onDone(value) }
                    // A Done result after an open problem counts as recovery, for example one
                    // Retry followed by Done.
                    recovered = problemSince != null
                    if (recovered) clearProblemLocked(flash = true)
                }
                is Attempt.Retry -> {
                    entry.failures++
                    entry.waiting = true
                    markProblemLocked()
                    // Backoff gets the failure count and a random unit value. A zero delay is
                    // retried right after the lock is released instead of through the scheduler.
                    val delay = Backoff.delayMs(entry.failures, random.nextUnit())
                    if (delay == 0L) retryNow = true
                    else entry.timer = scheduler.schedule(delay) { attempt(entry) }
                }
            }
        }
        callback?.let { deliver.execute(it) }
        publish()
        // Успех после проблемы: ждущие запросы пробуем сразу.
        if (recovered) kick()
        // Нулевая задержка повтора — пробуем немедленно.
        if (retryNow) attempt(entry)
    }

    private fun markProblemLocked() {
        flashTimer?.cancel()
        flashTimer = null
        flashing = false
        // Only the first problem sets the start time, so later failures do not postpone the
        // banner.
        if (problemSince == null) {
            problemSince = scheduler.nowMillis()
            showTimer?.cancel()
            // compute hides the banner until SHOW_AFTER_MS have passed, and this timer forces a
            // republish at that moment.
            showTimer = scheduler.schedule(ConnectionSpec.SHOW_AFTER_MS) { publish() }
        }
    }

    private fun clearProblemLocked(flash: Boolean) {
        val since = problemSince
        // With problemSince at 10_000 and now at 12_500, the problem lasted 2_500 ≥ 2_000, so the
        // banner counts as already shown.
        val wasShown = since != null && scheduler.nowMillis() - since >= ConnectionSpec.SHOW_AFTER_MS
        problemSince = null
        showTimer?.cancel()
        showTimer = null
        for (entry in entries.values) entry.failures = 0
        // Вспышку показываем, только если проблема прожила [SHOW_AFTER_MS] и плашка уже появлялась.
        if (flash && wasShown) {
            flashing = true
            flashTimer?.cancel()
            flashTimer =
                scheduler.schedule(ConnectionSpec.CONNECTED_FLASH_MS) {
                    synchronized(lock) { flashing = false }
                    publish()
                }
        }
    }

    private fun compute(): ConnectionUi {
        val queued = entries.values.count { it.cancellable && it.waiting && !it.cancelled }
        val status: ConnectionStatus? =
            when {
                // The recovery flash overrides every other status.
                flashing -> ConnectionStatus.CONNECTED
                problemSince != null &&
                    scheduler.nowMillis() - problemSince!! >= ConnectionSpec.SHOW_AFTER_MS -> {
                    when {
                        // Being offline takes precedence over the failure count.
                        !network.isAvailable() -> ConnectionStatus.OFFLINE
                        // Сеть есть, а неудачных попыток подряд уже две и больше.
                        (entries.values.maxOfOrNull { it.failures } ?: 0) >= 2 ->
                            ConnectionStatus.RECONNECTING
                        else -> ConnectionStatus.CONNECTING
                    }
                }
                else -> null
            }
        // The queued count is forced to 0 while the banner is hidden, so count changes alone cause
        // no publish.
        return ConnectionUi(status, if (status != null) queued else 0)
    }

    private fun publish() {
        val next = synchronized(lock) {
            val ui = compute()
            if (ui == last) return
            last = ui
            ui
        }
        deliver.execute { onUi(next) }
    }
}

/**
 * Раскладка результата по смыслу для менеджера.
 *
 * [FailureKind.NETWORK] и [FailureKind.SERVER] — повтор, всё остальное — готовый результат.
 */
fun <T> ApiResult<T>.toAttempt(): Attempt<ApiResult<T>> =
    when (this) {
        is ApiResult.Failure ->
            when (kind) {
                // NETWORK and SERVER failures are retried; every other failure and every success
                // is treated as final.
                FailureKind.NETWORK, FailureKind.SERVER -> Attempt.Retry
                else -> Attempt.Done(this)
            }
        else -> Attempt.Done(this)
    }
