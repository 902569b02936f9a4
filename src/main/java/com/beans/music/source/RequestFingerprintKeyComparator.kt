/*
 * Orders map entries by key alone, in natural string order, ignoring their values.
 */
package com.beans.music.source

object RequestFingerprintKeyComparator : Comparator<Map.Entry<String, Any?>> {
    override fun compare(a: Map.Entry<String, Any?>, b: Map.Entry<String, Any?>): Int = compareValues(a.key, b.key)
}
