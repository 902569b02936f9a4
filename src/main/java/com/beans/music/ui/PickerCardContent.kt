/*
 * Wraps the audio-quality rows in a GroupCard, passing the shared picker state through unchanged.
 */
package com.beans.music.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PickerCardContent(private val picker: MutableState<String?>) : @Composable () -> Unit { @Composable override fun invoke() { GroupCard { AudioQualityCardContent(picker).invoke(this) } } }
