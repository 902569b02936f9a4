/*
 * Builds the body of the redeem success dialog as one centered column on a rounded dark gradient
 * card. The reward icon's size follows `pop.value`, so the caller drives the pop-in by animating
 * `pop`, and each new value recomposes the scaled box. The `lifetime` flag picks the two
 * membership lines: when it is true, `days` and `vipUntil` are never read. `onDone` is called only
 * from the button, so closing is left to the caller.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the redeem success dialog: a scaled reward icon followed by the
 * granted membership and a button that closes the dialog.
 */
@Composable
private fun RedeemSuccessContent(
    pop: Animatable<Float, AnimationVector1D>,
    lifetime: Boolean,
    days: Int,
    vipUntil: Long,
    onDone: () -> Unit
) {
    // Modifier order matters here: the first padding is an outer margin, clip comes before
    // background so the gradient gets rounded corners, the border uses the same 28dp shape, and
    // the last padding keeps the content inside the border.
    Column(
        modifier = Modifier
            .padding(24.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF2E2416), Color(0xFF0F0D0A))
                )
            )
            .border(1.dp, Gold.copy(alpha = 0.6f), RoundedCornerShape(28.dp))
            .padding(horizontal = 28.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // big animated reward icon with glow
        Box(
            modifier = Modifier
                .size(96.dp)
                .scale(pop.value)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(Gold.copy(alpha = 0.45f), Color.Transparent)
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // The 64dp icon sits centered in the 96dp glow circle, leaving 16dp of gradient on
            // each side, and scales together with the box. Its null content description keeps
            // screen readers from announcing it.
            Icon(
                Icons.Filled.WorkspacePremium,
                contentDescription = null,
                tint = Gold,
                modifier = Modifier.size(64.dp)
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "开通成功",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // For a timed grant the count goes straight into the string, so `days` = 30 shows 30 with
        // no check for zero or negative values.
        Text(
            if (lifetime) "你已成为终身会员" else "已获得 $days 天会员",
            color = Gold,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(6.dp))
        // `vipUntil` is passed to `vipStatusText` only for non-lifetime grants.
        Text(
            if (lifetime) "永久有效" else vipStatusText(vipUntil),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 13.sp
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "现在可以播放全部 VIP 歌曲了",
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 13.sp
        )
        Spacer(Modifier.height(20.dp))
        // Tapping the button only calls `onDone`, so this content never dismisses itself.
        Button(
            onClick = onDone,
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Gold,
                contentColor = Color(0xFF241A08)
            )
        ) { Text("太棒了", fontWeight = FontWeight.SemiBold) }
    }
}
