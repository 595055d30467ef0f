/*
 * Supplies RandomSource values from ThreadLocalRandom, with the upper bound excluded.
 */
package com.dalvitro.evorag.net

import java.util.concurrent.ThreadLocalRandom

object SystemRandomSource : RandomSource {
    override fun nextUnit(): Double = ThreadLocalRandom.current().nextDouble(-1.0, 1.0)
}
