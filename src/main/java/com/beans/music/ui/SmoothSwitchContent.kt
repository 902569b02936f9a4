/*
 * Wraps a Switch as a composable lambda that shows smooth and sends each toggle only to
 * PerfSettings.set.
 */
package com.beans.music.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/* ============ 丝滑动画开关 ============
 * 用户可在此手动切换，切换结果写入 PerfSettings。 */
class SmoothSwitchContent(val smooth: State<Boolean>) : @Composable () -> Unit {
@Composable
override fun invoke() { Switch(smooth.value, { e -> PerfSettings.set(e) }) }
}
