package com.beans.music.source

import java.security.MessageDigest

/**
 * 解析导入的第三方源文本（落雪用户源脚本）。
 *
 * 名称取脚本头注释里的 `@name`，没有则用调用方给的默认名；id 由脚本内容得出，同一脚本重复导入得同一 id。
 * 空文本、没用到 `lx` 接口的文本（如服务器返回的错误页）不是用户源，得到空列表。
 */
object ThirdPartySourceImportParser {

    /**
     * Any standalone word "lx" qualifies, including one inside a comment; "flx" does not.
     */
    private val lxApi = Regex("""\blx\b""")

    fun parse(text: String, defaultName: String): List<ThirdPartySource> {
        val script = text.trim()
        if (script.isEmpty() || !lxApi.containsMatchIn(script)) return emptyList()
        // The first @name anywhere in the text wins; an empty value falls back to defaultName.
        val name = header(script, "name")?.takeIf { it.isNotEmpty() } ?: defaultName
        // The id is the first 12 hex digits of SHA-256 over the trimmed text, so surrounding
        // whitespace never changes it.
        return listOf(ThirdPartySource(id = "user_api_" + sha256(script).take(12), name = name, enabled = true, script = script))
    }

    /** 脚本头注释里 `@key value` 的值（到行尾，去掉注释收尾的 `*` 和 `/`）。 */
    internal fun header(script: String, key: String): String? =
        Regex("""@$key[ \t]+([^\r\n]*)""").find(script)?.groupValues?.get(1)?.trim()?.trimEnd('*', '/')?.trim()

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
