/*
 * Returns null for any receiver, including null, and ignores its value.
 */
package com.beans.music.ui

internal fun Any?.NoItemKey(): Any? = null
