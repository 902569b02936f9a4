/*
 * Draws the download icon at a fixed 18 dp with a content description.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.DownloadAllIcon() {
    // The RowScope receiver means it can only be called inside a row, such as a button's content
    // slot; the body does not use it otherwise.
    Icon(Icons.Default.Download, contentDescription = "下载全部", modifier = Modifier.size(18.dp))
}
