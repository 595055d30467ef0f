/*
 * Declares a one-method source of random doubles that callers can replace.
 */
package com.dalvitro.evorag.net

/** Источник случайности; значения в `[-1.0, 1.0)`. */
fun interface RandomSource {
    fun nextUnit(): Double
}
