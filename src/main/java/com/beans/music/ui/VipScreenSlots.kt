package com.beans.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val vipTopBarTitle: @Composable () -> Unit = { Text("开通会员") }

internal val saveQrDialogTitle: @Composable () -> Unit = { Text("保存付款码") }

internal val loginButtonContent: @Composable RowScope.() -> Unit = {
    Text("登录 / 注册账号", fontWeight = FontWeight.SemiBold)
}

internal val vipBenefitsItem: @Composable LazyItemScope.() -> Unit = { VipBenefitsCard() }

internal val saveQrButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Download, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("保存付款码，微信扫码付款", fontWeight = FontWeight.SemiBold)
}

internal val inviteGuideItem: @Composable LazyItemScope.() -> Unit = { InviteGuideCard() }

internal val saveQrDialogText: @Composable () -> Unit = {
    Text("付款码会保存到相册：打开微信「扫一扫」，从相册选择付款码即可付款。付款后按上面的联系方式联系开通。")
}

/**
 * Top-level val, so one lambda instance is shared by every caller. The RowScope receiver fits
 * row-scoped content slots such as a Material3 Button's content.
 */
internal val saveQrConfirmContent: @Composable RowScope.() -> Unit =
    @Composable {
        Text(
            "好的",
            fontWeight = FontWeight.Bold
        )
    }
