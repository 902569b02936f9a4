package com.beans.music.api

/**
 * The same seed always yields the same sequence, and so the same shuffles.
 */
internal class SeededRNG(private var state: Long) {
    // 64-bit linear congruential step
    fun next(): Long { state = state * 6364136223846793005L + 1442695040888963407L; return state }
    // Bounded value from the high half of next() * upperBound, rejecting biased low products
    fun next(upperBound: Long): Long { var r = next(); var lo = r * upperBound; if (java.lang.Long.compareUnsigned(lo, upperBound) < 0) { val threshold = java.lang.Long.remainderUnsigned(-upperBound, upperBound); while (java.lang.Long.compareUnsigned(lo, threshold) < 0) { r = next(); lo = r * upperBound } }; return unsignedMultiplyHigh(r, upperBound) }
    /**
     * Fisher–Yates: j lies in [i, i + remaining). For size 3, j comes from [0,3), then [1,3).
     * Lists of size 0 or 1 use no random values.
     */
    fun <T> shuffle(list: MutableList<T>) { if (list.size <= 1) return; var remaining = list.size; var i = 0; while (remaining > 1) { val j = next(remaining.toLong()).toInt() + i; remaining--; val tmp = list[i]; list[i] = list[j]; list[j] = tmp; i++ } }
    // High 64 bits of the unsigned 128-bit product a * b
    private fun unsignedMultiplyHigh(a: Long, b: Long): Long { val aLow = a and 0xffffffffL; val aHigh = a ushr 32; val bLow = b and 0xffffffffL; val bHigh = b ushr 32; val lowProduct = aLow * bLow; val t = aHigh * bLow + (lowProduct ushr 32); val u = aLow * bHigh + (t and 0xffffffffL); return aHigh * bHigh + (t ushr 32) + (u ushr 32) }
}
