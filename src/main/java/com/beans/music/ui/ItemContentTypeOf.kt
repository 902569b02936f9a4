/*
 * Applies contentType to the element at index. An out-of-range index throws.
 */
package com.beans.music.ui

internal fun <T> List<T>.ItemContentTypeOf(contentType: (T) -> Any?, index: Int): Any? = contentType(this[index])
