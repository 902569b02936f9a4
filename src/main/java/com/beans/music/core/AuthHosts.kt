/*
 * Decides whether cookies may be stored for a URI. It needs the caller's official flag, an https
 * scheme in any case, and a host equal to or under the given domain.
 */
package com.beans.music.core

import android.net.Uri

/** 鉴权 Cookie 入库的主机把关：只认官方登录页，且 scheme==https、主机为官方域或其子域。 */
object AuthHosts {
    /**
     * The host is lowercased and trailing dots are dropped. "Y.QQ.com." matches "qq.com",
     * "evilqq.com" does not, and a null host gives false.
     */
    fun hostIs(host: String?, domain: String): Boolean {
        val h = host?.lowercase()?.trimEnd('.') ?: return false
        return h == domain || h.endsWith(".$domain")
    }

    private fun cookieAllowed(uri: Uri?, official: Boolean, domain: String): Boolean =
        official &&
            uri?.scheme.equals("https", true) &&
            hostIs(uri?.host, domain)

    fun qqCookieAllowed(uri: Uri?, official: Boolean): Boolean =
        cookieAllowed(uri, official, "qq.com")

    fun kugouCookieAllowed(uri: Uri?, official: Boolean): Boolean =
        cookieAllowed(uri, official, "kugou.com")
}
