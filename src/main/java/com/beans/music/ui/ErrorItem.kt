/*
 * Adds one lazy-list item that shows the message in an error box.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.ErrorItem(message: String) {
    item { ErrorBox(message) }
}
