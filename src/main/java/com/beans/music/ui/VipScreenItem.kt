/*
 * Shows a redeem-code form inside a lazy list item: a text field, an error line that appears only
 * when there is an error, and a submit button that changes its look with the request state. The
 * caller owns the code, error, busy and result state, so it sees every change, while the button's
 * look is kept here. On submit the code is sent to AccountManager.redeem off the main thread, and
 * busy is cleared only after the success or failure display has finished.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beans.music.account.AccountManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun LazyItemScope.VipScreenItem(
    scope: CoroutineScope,
    code: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    success: MutableState<Int>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each keystroke upper-cases the input and clears any error, so a message never stays
        // under text it no longer describes.
        OutlinedTextField(
            value = code.value,
            onValueChange = {
                code.value = it.uppercase()
                error.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("XXXX-XXXX-XXXX") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        if (error.value != null) {
            Text(
                text = error.value!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // remember keeps the button's look across recompositions, and it goes back to IDLE when
        // this item leaves composition.
        var submitState by remember { mutableStateOf(SubmitState.IDLE) }
        // A code needs at least 12 characters once dashes are removed
        val enabled = !busy.value && code.value.replace("-", "").length >= 12
        SubmitMorphButton(
            text = "\u5151\u6362",
            state = submitState,
            enabled = enabled,
            onClick = {
                busy.value = true
                error.value = null
                submitState = SubmitState.LOADING
                scope.launch {
                    val v = code.value.trim().uppercase()
                    withContext(Dispatchers.IO) {
                        // runCatching turns any exception from redeem into a failed Result, so
                        // errors end up in onFailure instead of cancelling the caller's scope.
                        runCatching { AccountManager.redeem(v) }
                    }
                        .onSuccess { exp ->
                            submitState = SubmitState.SUCCESS
                            // The pause lets the success look show before the parent gets the
                            // result through success.
                            delay(1500)
                            success.value = exp
                        }
                        .onFailure {
                            submitState = SubmitState.FAIL
                            // A null exception message hides the error text again through the
                            // check above.
                            error.value = it.message
                            delay(1000)
                            submitState = SubmitState.IDLE
                        }
                    // busy stays true through both delays, so the button stays disabled for about
                    // 1.5 s after success or 1 s after failure.
                    busy.value = false
                }
            },
        )
    }
}
