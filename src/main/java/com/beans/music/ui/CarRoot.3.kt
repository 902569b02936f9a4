package com.beans.music.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val tabIcons = mapOf("home" to HugeIcons.Mic01)

@Composable
private fun CarNavRail(
    route: String,
    compact: Boolean = false,
    onSelect: (String) -> Unit,
) {
    // 竖向导航：logo 在顶，标签竖排，选中项带主题色胶囊高亮
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(if (compact) 76.dp else 96.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 托子音乐 logo——顶部品牌标识
        Image(
            painter = painterResource(com.beans.music.R.drawable.app_logo),
            contentDescription = "托子音乐",
            modifier = Modifier
                .size(if (compact) 44.dp else 52.dp)
                .clip(CircleShape),
        )
        Spacer(Modifier.height(24.dp))
        // 胶囊浮标：单个浮层滑到选中标签的位置，纵坐标和宽度带动画
        val density = LocalDensity.current
        // Per-route bounds of each tab item in the inner Column's space, filled by
        // onGloballyPositioned; a snapshot map so a write recomposes the rail and moves the
        // highlight.
        val positions = remember { mutableStateMapOf<String, Rect>() }
        // Null on the first frame and for a route with no tab, so no highlight draws until the
        // selected tab has been measured once.
        val selectedRect = positions[route]
        // Both children are aligned TopCenter, so the highlight only needs a vertical offset;
        // horizontal centring comes from the Box itself.
        Box(contentAlignment = Alignment.TopCenter) {
            // 浮标先绘制，垫在标签下方
            if (selectedRect != null) {
                // The bounds are in pixels; offset and width take Dp, so convert with the current
                // density (e.g. 120 px at density 2.0 gives 60 dp).
                val targetY = with(density) { selectedRect.top.toDp() }
                val targetWidth = with(density) { selectedRect.width.toDp() }
                // Height is not animated, so a change in item height snaps at once while y and
                // width slide.
                val targetHeight = with(density) { selectedRect.height.toDp() }
                val animY by animateDpAsState(targetY, Motion.smooth(), label = "railY")
                val animW by animateDpAsState(targetWidth, Motion.smooth(), label = "railW")
                Box(
                    Modifier
                        .offset(0.dp, animY)
                        .width(animW)
                        .height(targetHeight)
                        .clip(RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.primaryContainer),
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                tabs.forEach { tab ->
                    val selected = tab.route == route
                    // Remembered per tab so the lambda handed to onGloballyPositioned stays the
                    // same object across recompositions and the modifier chain is not rebuilt.
                    val onGlobalPositioned = remember(tab) {
                        { coords: LayoutCoordinates ->
                            positions[tab.route] = Rect(
                                coords.positionInParent(),
                                Size(coords.size.width.toFloat(), coords.size.height.toFloat()),
                            )
                        }
                    }
                    // Keyed on onSelect too, so a new callback from the caller is not lost behind
                    // a stale remembered lambda.
                    val onClick = remember(onSelect, tab) { { onSelect(tab.route) } }
                    // onGloballyPositioned sits after the outer vertical padding, so the recorded
                    // rect and the highlight exclude that 6 dp gap between items but include the
                    // inner click padding.
                    Column(
                        modifier = Modifier
                            .padding(vertical = 6.dp)
                            .onGloballyPositioned(onGlobalPositioned)
                            .clip(RoundedCornerShape(18.dp))
                            .clickable(onClick = onClick)
                            .padding(horizontal = if (compact) 8.dp else 14.dp, vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // A route found in tabIcons overrides the tab's own icon; other routes
                        // fall back to tab.icon.
                        val tabIcon = tabIcons[tab.route] ?: tab.icon
                        Icon(
                            imageVector = tabIcon,
                            contentDescription = tab.label,
                            modifier = Modifier.size(30.dp),
                            tint = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = tab.label,
                            color = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
