/*
 * Shows each emitted string as a snackbar. showSnackbar suspends, so the next emission waits for
 * dismissal.
 */
package com.beans.music.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** 流收集器：收到一个字符串就弹一条 Snackbar。 */
internal class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}
