/*
 * Picks the discover page's starting platform from the session choice, the stored preference and
 * which accounts are logged in.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import com.beans.music.model.SongSource

/**
 * 发现页首页平台选择。
 *
 * 读优先级：本次会话里用户主动点过切换（[chosen]）> 持久化偏好 > 自动 QQ 优先。
 */
internal object HomePlatformChoice {
    /**
     * Nothing in this object assigns it; once set it wins even over login state.
     */
    var chosen: String? = null

    fun initial(qqLogged: Boolean, neLogged: Boolean): String {
        chosen?.let { return it }
        val available = listOfNotNull(
            if (qqLogged) SongSource.QQ.raw else null,
            if (neLogged) SongSource.NETEASE.raw else null,
        )
        val stored = Prefs.string("beans.discover.platform")
        return when {
            available.isEmpty() -> SongSource.QQ.raw  // 都没登录也默认 QQ
            // A stored value counts only while its platform is logged in, so it can't be null
            // here.
            stored in available -> stored!!
            else -> available.first()
        }
    }
}
