/*
 * Renders the account header item of a lazy list: a circular avatar that starts avatar picking
 * when tapped, the username, and a sync-status badge. The class implements a composable function
 * type over LazyItemScope, so an instance can be passed where item content is expected. The
 * avatarBusy flag is shared with the avatar-picking flow, and while it is true a dark overlay with
 * a spinner covers the avatar. The status state is read on each composition, and when the badge
 * shows a retryable failure, tapping it calls LxSyncClient.reconnect().
 */
package com.beans.music.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp
import com.beans.music.account.AccountManager
import com.beans.music.sync.LxSyncClient

/**
 * Reading avatarBusy.value and status.value inside invoke subscribes this item to both states, so
 * it recomposes when either changes.
 */
internal class AccountDetailItemContent(
    private val pickAvatar: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val acc: AccountManager.Account,
    private val avatarBusy: MutableState<Boolean>,
    private val status: State<LxSyncClient.SyncStatus>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Clipping before clickable makes the ripple and the tap area circular, matching the
            // 72 dp avatar.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { chooseAvatar(pickAvatar, avatarBusy) },
                contentAlignment = Alignment.Center
            ) {
                Avatar(acc.username, size = 72, avatarUrl = acc.avatarUrl)
                if (avatarBusy.value) {
                    // The overlay is the same 72 dp as the avatar, so it exactly covers the avatar
                    // inside the circular clip.
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .background(Color.Black.copy(alpha = .45f)),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color.White,
                            strokeWidth = 2.5.dp
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(acc.username, style = MaterialTheme.typography.titleLarge)
            // Reading the status once means the failed check, the badge text and the color all
            // come from the same snapshot.
            val s = status.value
            // Tap-to-retry is offered unless the login expired or a connection attempt is pending
            val failed = !s.connected && syncStatusText(s) != "登录已失效，请重新登录" &&
                    !s.message.startsWith("正在") && !s.message.startsWith("等待网络")
            // For example, a disconnected status whose message starts with neither prefix and
            // whose text is not the expiry message shows its status text plus " · 点此重试". A
            // connected status shows only the text, in the connected color.
            val badge = syncStatusText(s) + (if (failed) " · 点此重试" else "")
            Text(
                text = badge,
                style = MaterialTheme.typography.bodySmall,
                color = if (s.connected) Color(0xFF2EB872) else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = if (failed) Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { LxSyncClient.reconnect() }
                    .padding(horizontal = 6.dp, vertical = 2.dp) else Modifier
            )
        }
    }
}
