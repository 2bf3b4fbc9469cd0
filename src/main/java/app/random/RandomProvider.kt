/*
 * Supplies each calling thread its own java.util.Random, created lazily on that thread's first
 * getRandom call.
 */
package app.random

import java.util.Random

class RandomProvider : JavaRandomGenerator() {

    private val randomHolder = RandomThreadLocal()

    override fun getRandom() = randomHolder.get()

    // Holds one Random instance per thread
    private class RandomThreadLocal : ThreadLocal<Random>() {

        override fun initialValue() = Random()
    }

}
