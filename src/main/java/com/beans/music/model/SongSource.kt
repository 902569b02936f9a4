/*
 * Lists where a song comes from, pairing a display label with a short provider code. Each
 * SerialName equals the lowercased constant name returned by raw, so serialized values and fromRaw
 * match.
 */
package com.beans.music.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SongSource(
    val displayName: String,
    val providerCode: String,
) {
    @SerialName("netease")
    NETEASE("网易云", "wy"),

    @SerialName("qq")
    QQ("QQ音乐", "tx"),

    @SerialName("kugou")
    KUGOU("酷狗", "kg"),

    @SerialName("kuwo")
    KUWO("酷我", "kw"),

    @SerialName("migu")
    MIGU("咪咕", "mg"),

    @SerialName("bilibili")
    BILIBILI("B站", "bili"),

    @SerialName("local")
    LOCAL("本地", "local"),
    ;

    val raw: String get() = name.lowercase()

    val hasOfficialApi: Boolean
        get() = this == NETEASE || this == QQ || this == KUGOU

    companion object {
        /**
         * Holds the same three sources for which hasOfficialApi is true.
         */
        val platforms = listOf(NETEASE, QQ, KUGOU)

        /**
         * Unknown or null input falls back to NETEASE, so fromRaw("foo") gives NETEASE, while
         * fromProviderCode returns null on no match.
         */
        fun fromRaw(raw: String?): SongSource = entries.firstOrNull { it.raw == raw } ?: NETEASE

        fun fromProviderCode(code: String?): SongSource? = entries.firstOrNull { it.providerCode == code }
    }
}
