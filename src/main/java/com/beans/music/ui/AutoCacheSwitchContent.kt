/*
 * Renders the auto-cache switch, bound to state owned by the caller.
 */
package com.beans.music.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beans.music.player.DownloadManager

/**
 * Each change writes the new value into the shared state first, then persists it with
 * DownloadManager.setAutoCache.
 */
internal class AutoCacheSwitchContent(private val autoCache: MutableState<Boolean>) : @Composable () -> Unit { @Composable override fun invoke() { Switch(autoCache.value, onCheckedChange = { v -> autoCache.value = v; DownloadManager.setAutoCache(v) }) } }
