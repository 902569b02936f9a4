// Stand-in for the app's own account server (`beans.account.server`, paths /tuoz1/*): a plain
// sign-in service. It never sells or grants VIP: `me` answers the stored vipUntil (0 unless a
// test's own setVip call changed it), redeem always refuses, the built-in source is refused
// unless the user is a member, who gets a small LX test script resolving through LxSourceStub.
// Registered as host "tuoz1": with `beans.account.server` set to StubServer.base, the app's
// <base>/tuoz1/login arrives with tuoz1 as the first path segment, which StubServer reads as the host.
package com.beans.music.stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AccountStub : StubServer.Service {

    class User(var password: String, val device: String?) {
        val tokens = mutableSetOf<String>()
        var vipUntil = 0L
        var avatar: String? = null
    }

    /** The built-in source a member gets: an LX user-source script asking [LxSourceStub] for URLs. */
    private val builtinScript = """
        /**
         * @name 内置测试源
         * @version 1.0.0
         */
        const { EVENT_NAMES, request, on, send } = globalThis.lx
        on(EVENT_NAMES.request, ({ source, info }) => new Promise((resolve, reject) => {
          request('http://${LxSourceStub.HOST}/url/' + source + '/' + info.musicInfo.songmid + '/' + info.type, { method: 'GET' }, (err, resp) => {
            if (err || resp.body.code !== 0) return reject(err || new Error(resp.body.msg))
            resolve({ data: { url: resp.body.url } })
          })
        }))
        const music = (name) => ({ name, type: 'music', actions: ['musicUrl'], qualitys: ['128k', '320k'] })
        send(EVENT_NAMES.inited, { sources: { tx: music('QQ'), kg: music('酷狗'), wy: music('网易') } })
    """.trimIndent()
    private val builtinSha = MessageDigest.getInstance("SHA-256").digest(builtinScript.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private val users = HashMap<String, User>()
    private val avatars = HashMap<String, ByteArray>()

    /** A test's own call: sets the user's membership end (ms). */
    @Synchronized
    fun setVip(username: String, until: Long) {
        users.getValue(username).vipUntil = until
    }

    /** A test's own call: the server forgets every token of the user (as after a password change elsewhere). */
    @Synchronized
    fun revokeTokens(username: String) {
        users.getValue(username).tokens.clear()
    }

    @Synchronized
    override fun handle(call: StubServer.Call): StubServer.Reply? {
        if (call.method == "GET") return when {
            call.path == "/shop" -> ok(JSONObject().put("shop", shop()))
            call.path.startsWith("/avatar/") ->
                avatars[call.path.removePrefix("/avatar/")]?.let { StubServer.Reply(200, it, "image/jpeg") }
            else -> null
        }
        val req = runCatching { JSONObject(call.text) }.getOrNull() ?: return fail(400, "请求格式不对")
        val name = req.optString("username").trim()
        return when (call.path) {
            "/register" -> {
                if (name.isEmpty() || req.optString("password").isEmpty()) return fail(400, "用户名和密码不能为空")
                if (name in users) return fail(409, "用户名已被注册")
                users[name] = User(req.optString("password"), req.optString("device").ifEmpty { null })
                signedIn(name)
            }
            "/login" -> {
                val u = users[name]
                if (u == null || u.password != req.optString("password")) return fail(403, "用户名或密码错误")
                signedIn(name)
            }
            "/password" -> {
                val u = users[name]
                if (u == null || u.password != req.optString("password")) return fail(403, "原密码错误")
                if (req.optString("newPassword").isEmpty()) return fail(400, "新密码不能为空")
                u.password = req.optString("newPassword")
                u.tokens.clear()
                ok(JSONObject().put("code", newToken(u)))
            }
            else -> {
                val u = users[name]?.takeIf { req.optString("token") in it.tokens }
                    ?: return fail(401, "登录已失效")
                authed(call.path, u, req)
            }
        }
    }

    private fun authed(path: String, u: User, req: JSONObject): StubServer.Reply? = when (path) {
        "/me" -> ok(JSONObject().put("vipUntil", u.vipUntil).put("avatar", u.avatar ?: JSONObject.NULL)
            .put("now", System.currentTimeMillis()))
        "/avatar" -> {
            u.avatar?.let { avatars.remove(it) }
            u.avatar = null
            if (!req.optBoolean("remove")) {
                val bytes = runCatching { Base64.getDecoder().decode(req.optString("image")) }.getOrNull()
                if (bytes == null || bytes.isEmpty()) return fail(400, "图片无效")
                val id = UUID.randomUUID().toString().replace("-", "").take(16) + ".jpg"
                avatars[id] = bytes
                u.avatar = id
            }
            ok(JSONObject().put("avatar", u.avatar ?: JSONObject.NULL))
        }
        "/redeem" -> fail(400, "兑换码无效或已被使用")
        "/source" -> when {
            u.vipUntil <= System.currentTimeMillis() -> fail(403, "内置音源仅对会员开放")
            req.optString("have") == builtinSha -> ok(JSONObject().put("unchanged", true))
            else -> ok(JSONObject().put("sha", builtinSha).put("script", builtinScript))
        }
        else -> null
    }

    private fun signedIn(name: String): StubServer.Reply {
        val u = users.getValue(name)
        return ok(JSONObject().put("username", name).put("code", newToken(u))
            .put("vipUntil", u.vipUntil).put("avatar", u.avatar ?: JSONObject.NULL))
    }

    private fun newToken(u: User): String = UUID.randomUUID().toString().also { u.tokens += it }

    private fun shop() = JSONObject()
        .put("plans", JSONArray())
        .put("note", "这台服务器不出售会员")
        .put("contact", "")
        .put("qrImages", JSONArray())

    private fun ok(o: JSONObject) = StubServer.Reply.json(o.put("ok", true).toString())

    private fun fail(code: Int, message: String) =
        StubServer.Reply.json(JSONObject().put("ok", false).put("message", message).toString(), code)
}
