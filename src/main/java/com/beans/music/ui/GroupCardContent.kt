/*
 * Builds the account section of a card, top to bottom: the QQ account row, optional QQ rows, then
 * the NetEase and KuGou rows, with indented dividers between them. Login actions navigate to a
 * login route for each source. Logout actions only write that source into logoutTarget, and
 * whoever observes that state carries out the logout. The QQ like-sync toggle keeps a local state
 * and mirrors every change into QQLikeSync.enabled.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.auth.QQMusicAuth
import com.beans.music.model.NetEaseUser
import com.beans.music.model.SongSource
import com.beans.music.store.QQLikeSync

/**
 * Account rows are emitted in the order QQ, NetEase, KuGou. Each row always shows and offers
 * login while logged out.
 */
@Composable
internal fun ColumnScope.GroupCardContent(
    nav: NavHostController, qqLogged: State<Boolean>, qqNick: State<String>, qqVip: State<String>,
    logoutTarget: MutableState<SongSource?>,
    neLogged: State<Boolean>, neUser: State<NetEaseUser?>,
    kgLogged: State<Boolean>, kgNick: State<String>, kgVip: State<String>,
) {
    // Collected from QQMusicAuth.expired, so the expiry row appears or disappears whenever that
    // flow emits, separately from qqLogged.
    val qqExpired by QQMusicAuth.expired.collectAsState()
    AccountRow(
        source = SongSource.QQ,
        name = if (qqLogged.value) qqNick.value.ifEmpty { "已登录" } else null,
        vipBadge = qqVip.value,
        onLogin = remember(nav) { { nav.navigate("login/qq") } },
        onLogout = remember { { logoutTarget.value = SongSource.QQ } },
    )
    // Requires both flags, so an expired flag with no QQ login adds no extra row.
    if (qqLogged.value && qqExpired) {
        GroupDivider()
        CardRow(
            title = "QQ 登录已过期，点这里重新登录",
            icon = Icons.Default.Info,
            iconTint = MaterialTheme.colorScheme.error,
            subtitle = "过期后官方播放、每日 30 首、收藏同步都用不了",
            onClick = remember(nav) { { nav.navigate("login/qq") } },
        )
    }
    if (qqLogged.value) {
        GroupDivider()
        // Seeded once from QQLikeSync.enabled when this block enters composition. A later outside
        // change to that flag shows up only after the block leaves and re-enters composition, for
        // example after a logout and a new login.
        val syncLikes = remember { mutableStateOf(QQLikeSync.enabled) }
        CardRow(
            title = "收藏同步到 QQ「我喜欢」",
            icon = Icons.Default.Favorite,
            iconTint = MaterialTheme.colorScheme.primary,
            subtitle = "让 QQ 的每日 30 首更懂你的口味",
            onClick = remember { { syncLikes.value = !syncLikes.value; QQLikeSync.enabled = syncLikes.value } },
            trailing = {
                Switch(
                    checked = syncLikes.value,
                    onCheckedChange = remember { { v: Boolean -> syncLikes.value = v; QQLikeSync.enabled = v } },
                )
            },
        )
    }
    GroupDivider(62.dp)
    AccountRow(
        source = SongSource.NETEASE,
        name = if (neLogged.value) (neUser.value?.nickname ?: "已登录") else null,
        vipBadge = neUser.value?.vipBadge,
        onLogin = remember(nav) { { nav.navigate("login/netease") } },
        onLogout = remember { { logoutTarget.value = SongSource.NETEASE } },
    )
    GroupDivider(62.dp)
    AccountRow(
        source = SongSource.KUGOU,
        name = if (kgLogged.value) kgNick.value.ifEmpty { "已登录" } else null,
        vipBadge = kgVip.value,
        onLogin = remember(nav) { { nav.navigate("login/kugou") } },
        onLogout = remember { { logoutTarget.value = SongSource.KUGOU } },
    )
}
