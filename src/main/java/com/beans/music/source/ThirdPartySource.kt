package com.beans.music.source

/**
 * 第三方音源：一份落雪（LX Music）用户源脚本。[enabled] 为 false 时不参与解析。
 */
data class ThirdPartySource(
    val id: String,
    val name: String,
    val enabled: Boolean = true,
    val script: String? = null,
)
