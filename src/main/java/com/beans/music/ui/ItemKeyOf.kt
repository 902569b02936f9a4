/*
 * Applies key to the element at index. An out-of-range index throws.
 */
package com.beans.music.ui

internal fun <T> List<T>.ItemKeyOf(key: (T) -> Any, index: Int): Any = key(this[index])
