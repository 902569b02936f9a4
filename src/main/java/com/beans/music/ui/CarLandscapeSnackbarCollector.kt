package com.beans.music.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** 横屏布局：把消息流转发到 snackbar。 */
internal class CarLandscapeSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * showSnackbar suspends until dismissed, so later messages queue behind the current one.
     */
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}
