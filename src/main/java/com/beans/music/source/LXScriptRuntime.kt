package com.beans.music.source

import android.util.Base64
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.whl.quickjs.wrapper.JSCallFunction
import com.whl.quickjs.wrapper.JSFunction
import com.whl.quickjs.wrapper.QuickJSContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.Deflater
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 一份落雪用户源脚本的 QuickJS 运行时。
 *
 * 脚本看到的 `globalThis.lx`：`on` / `send` / `request` / `utils` / `EVENT_NAMES` / `currentScriptInfo`；
 * 另有 `console` 与 `setTimeout`。脚本的 `request` 经 [Http.client] 发出，`inited` 上报的各平台音质存进
 * [initedSources]，`request` 事件（如 musicUrl）由 [invokeRequest] 发起、等脚本的 Promise 回应。
 *
 * 引擎只在 [LXScriptSourceRunner.executor] 那条线程上使用（[initialize] / [dispatch] / [destroy] 都在那里调用）；
 * [invokeRequest] 自己把调用投递过去，网络回调、定时器也都回到那条线程再进脚本。
 */
internal class LXScriptRuntime(val sourceID: String, val name: String) {

    /**
     * Touched only on the executor thread, so it is not volatile.
     */
    private var context: QuickJSContext? = null
    /** 桥接脚本里的 `__lx_dispatch__(event, payload)`。 */
    private var bridge: JSFunction? = null

    /**
     * Volatile because invokeRequest reads it on the caller's thread.
     */
    @Volatile
    private var alive = false
    val isAlive: Boolean get() = alive

    /** 脚本 `inited` 上报的各平台可用音质，如 `{"wy": ["128k", "320k"]}`；未上报为 null。 */
    @Volatile
    var initedSources: Map<String, List<String>>? = null
        private set

    private val nextID = AtomicInteger()
    /** 等待脚本回应的 invoke：id → 结果。 */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Any?>>()
    /** 脚本发出、尚未返回的网络请求。 */
    private val calls = ConcurrentHashMap<Int, Call>()
    private val timers = ConcurrentHashMap<Int, ScheduledFuture<*>>()

    /** 建上下文、装好 lx 接口、执行脚本。脚本抛错返回 false。仅在执行器线程调用。 */
    fun initialize(source: ThirdPartySource, script: String): Boolean = try {
        val ctx = QuickJSContext.create()
        context = ctx
        val global = ctx.getGlobalObject()
        // Must be registered before PRELUDE runs, because the prelude reads
        // globalThis.__lx_native__ once at load. A non-string action becomes "", which matches no
        // branch and yields null.
        global.setProperty("__lx_native__", JSCallFunction { args ->
            onNative(args.getOrNull(0) as? String ?: "", args.getOrNull(1) as? String)
        })
        ctx.evaluate(PRELUDE, "lx-prelude.js")
        // Exists only once PRELUDE has run. If it is null, alive stays false and every dispatch
        // returns false.
        bridge = global.getJSFunction("__lx_dispatch__")
        alive = bridge != null
        val info = JSONObject()
            .put("name", ThirdPartySourceImportParser.header(script, "name") ?: source.name)
            .put("description", ThirdPartySourceImportParser.header(script, "description") ?: "")
            .put("version", ThirdPartySourceImportParser.header(script, "version") ?: "")
            .put("author", ThirdPartySourceImportParser.header(script, "author") ?: "")
            .put("homepage", ThirdPartySourceImportParser.header(script, "homepage") ?: "")
            .put("rawScript", script)
        // Sent before the script runs, so lx.currentScriptInfo is already filled when the script's
        // top-level code reads it. The prelude merges into that same object, so references taken
        // earlier see the values.
        dispatch("info", asciiJson(info.toString()))
        ctx.evaluate(script, "${source.id}.js")
        alive
    } catch (t: Throwable) {
        BeansLogger.log("第三方脚本初始化失败：$name ${t.message ?: t}", LogLevel.WARN)
        false
    }

    /**
     * 向脚本发一次 `request` 事件（[req] 即 `{source, action, info}`），等脚本的回应，最多 [timeoutMs]。
     * 回应原样返回（字符串 / JSONObject / JSONArray）；脚本报错、超时或运行时已销毁返回 null。
     */
    suspend fun invokeRequest(req: JSONObject, timeoutMs: Long): Any? {
        // Only a fast path: a destroy after this point still completes the deferred with null.
        if (!alive) return null
        val id = nextID.incrementAndGet()
        val result = CompletableDeferred<Any?>()
        // Registered before the call is posted, so a "result" arriving on the executor always
        // finds its deferred.
        pending[id] = result
        try {
            LXScriptSourceRunner.executor.execute {
                // When the invoke could not be started, the caller is woken with null at once.
                if (!InvokeStarted(this, id, req).invoke()) result.complete(null)
            }
            // On timeout the entry is removed in finally, so a late "result" from the script finds
            // no deferred and is dropped.
            val value = withTimeoutOrNull(timeoutMs) { result.await() }
            if (!result.isCompleted) BeansLogger.log("第三方脚本响应超时：$name", LogLevel.DEBUG)
            return value
        } finally {
            pending.remove(id)
        }
    }

    /** 把事件交给脚本里的桥接函数；脚本抛错或运行时不可用返回 false。仅在执行器线程调用。 */
    fun dispatch(event: String, payload: String): Boolean {
        val fn = bridge ?: return false
        if (!alive) return false
        return try {
            // True only when the bridge returns JS true. Unknown events give false.
            fn.call(event, payload) == true
        } catch (t: Throwable) {
            BeansLogger.log("第三方脚本异常：$name ${t.message ?: t}", LogLevel.DEBUG)
            false
        }
    }

    /** 停掉一切：未完成的请求、定时器、等待中的调用，最后销毁上下文。仅在执行器线程调用。 */
    fun destroy() {
        // Cleared first so that invokeRequest returns null at once and queued timer or response
        // tasks hit the alive check in dispatch and do nothing.
        alive = false
        calls.values.forEach { it.cancel() }
        calls.clear()
        timers.values.forEach { it.cancel(false) }
        timers.clear()
        // Wakes every waiting invokeRequest with null instead of letting it wait out its timeout.
        // The entries are removed by each caller's finally.
        pending.values.forEach { it.complete(null) }
        bridge?.release()
        bridge = null
        runCatching { context?.destroy() }
        context = null
    }

    // ---------- 脚本 → 原生 ----------

    private fun onNative(action: String, payload: String?): Any? {
        // A null payload gives null. A "log" payload parses to a string, so obj is empty for
        // anything that is not an object.
        val msg = payload?.let { JSONTokener(it).nextValue() }
        val obj = msg as? JSONObject ?: JSONObject()
        return when (action) {
            "inited" -> {
                val sources = obj.optJSONObject("sources")
                // Keys whose entry has no "qualitys" array map to an empty list. A missing
                // "sources" gives an empty map, so after any "inited" this is non-null.
                initedSources = sources?.keys()?.asSequence()?.associateWith { key ->
                    val q = sources.optJSONObject(key)?.optJSONArray("qualitys")
                    (0 until (q?.length() ?: 0)).map { q!!.optString(it) }
                }.orEmpty()
                null
            }
            "updateAlert" -> {
                BeansLogger.log("第三方源「$name」有更新：${obj.optString("log")}", LogLevel.INFO)
                null
            }
            "log" -> {
                BeansLogger.log("[$name] ${msg ?: ""}", LogLevel.DEBUG)
                null
            }
            "result" -> {
                // A missing id gives 0, which never matches, since nextID hands out ids from 1.
                val id = obj.optInt("id")
                if (obj.has("error")) {
                    BeansLogger.log("第三方脚本解析失败：$name ${obj.optString("error")}", LogLevel.DEBUG)
                    pending[id]?.complete(null)
                } else {
                    // A JSON null result is treated like a failure: the caller gets null.
                    pending[id]?.complete(obj.opt("data")?.takeIf { it != JSONObject.NULL })
                }
                null
            }
            "request" -> {
                startRequest(obj.optInt("id"), obj.optString("url"), obj.optJSONObject("options") ?: JSONObject())
                null
            }
            "cancelRequest" -> {
                calls.remove(obj.optInt("id"))?.cancel()
                null
            }
            "setTimeout" -> {
                val id = obj.optInt("id")
                // The task removes itself before entering the script, so a clearTimeout for this
                // id from inside the callback does nothing. Negative delays are clamped to 0.
                timers[id] = LXScriptSourceRunner.executor.schedule({
                    timers.remove(id)
                    dispatch("timer", id.toString())
                }, obj.optLong("ms").coerceAtLeast(0), TimeUnit.MILLISECONDS)
                null
            }
            "clearTimeout" -> {
                timers.remove(obj.optInt("id"))?.cancel(false)
                null
            }
            "md5" -> MessageDigest.getInstance("MD5").digest(bytes(obj))
                .joinToString("") { "%02x".format(it) }
            "randomBytes" -> json(ByteArray(obj.optInt("size")).also { SecureRandom().nextBytes(it) })
            "bufferFrom" -> json(decode(obj.optString("data"), obj.optString("encoding")))
            "bufToString" -> encode(bytes(obj), obj.optString("format"))
            "aesEncrypt" -> json(aesEncrypt(bytes(obj), obj.optString("mode"), bytes(obj, "key"), bytes(obj, "iv")))
            "rsaEncrypt" -> json(rsaEncrypt(bytes(obj), obj.optString("key")))
            "inflate" -> json(inflate(bytes(obj)))
            "deflate" -> json(deflate(bytes(obj)))
            else -> null
        }
    }

    // ---------- lx.request ----------

    private fun startRequest(id: Int, url: String, options: JSONObject) {
        // Any failure while building the request (bad URL, body not allowed for the method) goes
        // back to the script as an error response instead of throwing into JS.
        val call = try {
            val method = options.optString("method", "get").uppercase()
            val headers = options.optJSONObject("headers") ?: JSONObject()
            val builder = Request.Builder().url(url)
            headers.keys().forEach { builder.header(it, headers.optString(it)) }
            val body = requestBody(options, headers)
                ?: if (method == "POST" || method == "PUT" || method == "PATCH") ByteArray(0).toRequestBody() else null
            builder.method(method, body)
            val timeout = options.optLong("timeout")
            // A positive per-request timeout builds a derived client. A missing or 0 timeout uses
            // the shared client as is.
            val client = if (timeout > 0) Http.client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build() else Http.client
            client.newCall(builder.build())
        } catch (e: Exception) {
            respond(id, JSONObject().put("error", e.message ?: e.toString()))
            return
        }
        // Stored before enqueue so that cancelRequest can find the call. respond removes it.
        calls[id] = call
        call.enqueue(object : Callback {
            // A cancelled call also lands here. The prelude has already deleted the callback, so
            // that error response is ignored.
            override fun onFailure(call: Call, e: IOException) {
                respond(id, JSONObject().put("error", e.message ?: e.toString()))
            }

            override fun onResponse(call: Call, response: Response) {
                val reply = response.use {
                    val headers = JSONObject()
                    // Names are lowercased and repeated values joined. For example, two Set-Cookie
                    // values a=1 and b=2 become "a=1, b=2".
                    it.headers.names().forEach { n -> headers.put(n.lowercase(), it.headers(n).joinToString(", ")) }
                    JSONObject()
                        .put("statusCode", it.code)
                        .put("statusMessage", it.message)
                        .put("headers", headers)
                        .put("body", it.body?.string() ?: "")
                }
                respond(id, reply)
            }
        })
    }

    /** `body`（字符串或对象）、`form`（表单）、`formData`（multipart）三种写法。 */
    private fun requestBody(options: JSONObject, headers: JSONObject): RequestBody? {
        // Content-Type is matched case-insensitively and applies only to a "body". Precedence is
        // form, then formData, then body.
        val type = headers.keys().asSequence().firstOrNull { it.equals("Content-Type", true) }
            ?.let { headers.optString(it).toMediaTypeOrNull() }
        options.optJSONObject("form")?.let { form ->
            return FormBody.Builder().apply { form.keys().forEach { add(it, form.optString(it)) } }.build()
        }
        options.optJSONObject("formData")?.let { form ->
            return MultipartBody.Builder().setType(MultipartBody.FORM)
                .apply { form.keys().forEach { addFormDataPart(it, form.optString(it)) } }.build()
        }
        return when (val body = options.opt("body")) {
            null, JSONObject.NULL -> null
            is String -> body.toRequestBody(type)
            else -> body.toString().toRequestBody(type ?: "application/json".toMediaTypeOrNull())
        }
    }

    /** 网络回调在 OkHttp 线程上：回到执行器线程再交给脚本。 */
    private fun respond(id: Int, reply: JSONObject) {
        // Removed before the hop, so a cancel after completion finds nothing.
        calls.remove(id)
        LXScriptSourceRunner.executor.execute {
            dispatch("response", asciiJson(reply.put("id", id).toString()))
        }
    }

    // ---------- lx.utils ----------

    private fun bytes(obj: JSONObject, key: String = "data"): ByteArray {
        val a = obj.optJSONArray(key) ?: return ByteArray(0)
        // Each value keeps its low 8 bits: 255 becomes byte -1, and 256 becomes 0.
        return ByteArray(a.length()) { a.optInt(it).toByte() }
    }

    private fun json(bytes: ByteArray): String =
        JSONArray().apply { bytes.forEach { put(it.toInt() and 0xff) } }.toString()

    private fun decode(data: String, encoding: String): ByteArray = when (encoding.lowercase()) {
        "hex" -> ByteArray(data.length / 2) { data.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        "base64" -> Base64.decode(data, Base64.DEFAULT)
        "binary", "latin1" -> data.toByteArray(Charsets.ISO_8859_1)
        else -> data.toByteArray(Charsets.UTF_8)
    }

    private fun encode(bytes: ByteArray, format: String): String = when (format.lowercase()) {
        "hex" -> bytes.joinToString("") { "%02x".format(it) }
        "base64" -> Base64.encodeToString(bytes, Base64.NO_WRAP)
        "binary", "latin1" -> String(bytes, Charsets.ISO_8859_1)
        else -> String(bytes, Charsets.UTF_8)
    }

    /** mode 如 `aes-128-cbc` / `aes-128-ecb`，与 Node 的 createCipheriv 一致（自动补位）。 */
    private fun aesEncrypt(data: ByteArray, mode: String, key: ByteArray, iv: ByteArray): ByteArray {
        // Only the last dash segment counts: "aes-128-cbc" gives CBC. Key size follows the key
        // bytes, not the "128".
        val m = mode.substringAfterLast('-').uppercase()
        val padding = if (m == "CTR" || m == "CFB" || m == "OFB") "NoPadding" else "PKCS5Padding"
        val cipher = Cipher.getInstance("AES/$m/$padding")
        val spec = SecretKeySpec(key, "AES")
        // ECB takes no IV. Every other mode requires one.
        if (m == "ECB") cipher.init(Cipher.ENCRYPT_MODE, spec) else cipher.init(Cipher.ENCRYPT_MODE, spec, IvParameterSpec(iv))
        return cipher.doFinal(data)
    }

    /** PEM 公钥、无填充（与落雪桌面版一致）。 */
    private fun rsaEncrypt(data: ByteArray, pem: String): ByteArray {
        // Strips the armour lines. The body must be an X.509 SubjectPublicKeyInfo ("BEGIN PUBLIC
        // KEY").
        val der = Base64.decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""), Base64.DEFAULT)
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        // With NoPadding the input must not exceed the modulus, and the output is always
        // modulus-sized, for example 128 bytes for a 1024-bit key.
        return Cipher.getInstance("RSA/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }.doFinal(data)
    }

    private fun inflate(data: ByteArray): ByteArray {
        // Expects zlib-wrapped data, not raw deflate or gzip.
        val inflater = Inflater().apply { setInput(data) }
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        try {
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                // Stops on truncated input or a needed dictionary instead of looping forever, and
                // returns whatever was decoded so far.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buf, 0, n)
            }
        } finally {
            inflater.end()
        }
        return out.toByteArray()
    }

    private fun deflate(data: ByteArray): ByteArray {
        // finish() is called up front; without it finished() never becomes true and the loop below
        // never ends.
        val deflater = Deflater().apply { setInput(data); finish() }
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        try {
            while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf))
        } finally {
            deflater.end()
        }
        return out.toByteArray()
    }

    /**
     * PRELUDE: setTimeout and lx.request share one seq counter, but ids live in separate maps on
     * each side. The bridge returns false for unknown events. A response body is passed to the
     * callback parsed as JSON when it parses, otherwise as the raw string.
     */
    companion object {
        /** JSON 文本里的非 ASCII 字符一律写成 `\uXXXX`，跨 JNI 传字符串时不走样。 */
        fun asciiJson(json: String): String {
            val sb = StringBuilder(json.length)
            for (c in json) {
                if (c.code < 0x80) sb.append(c) else sb.append("\\u").append("%04x".format(c.code))
            }
            return sb.toString()
        }

        /** 装到脚本之前执行：定义 `globalThis.lx`、`console`、`setTimeout` 和桥接函数。 */
        private val PRELUDE = """
(function () {
  var native = globalThis.__lx_native__
  var EVENT_NAMES = { request: 'request', inited: 'inited', updateAlert: 'updateAlert' }
  var handlers = {}, requests = {}, timers = {}, info = {}, seq = 0
  function call(action, data) { return native(action, data === undefined ? null : JSON.stringify(data)) }
  function bytes(v, encoding) {
    if (typeof v === 'string') return JSON.parse(call('bufferFrom', { data: v, encoding: encoding || 'utf8' }))
    return Array.prototype.slice.call(v || [])
  }
  function buf(json) { return new Uint8Array(JSON.parse(json)) }
  function text(v) {
    if (typeof v === 'string') return v
    try { return JSON.stringify(v) } catch (e) { return String(v) }
  }
  function log() { call('log', Array.prototype.map.call(arguments, text).join(' ')) }
  function zlib(action) {
    return function (data) {
      return new Promise(function (resolve, reject) {
        try { resolve(buf(call(action, { data: bytes(data) }))) } catch (e) { reject(e) }
      })
    }
  }
  globalThis.console = { log: log, info: log, warn: log, error: log, debug: log, group: log, groupEnd: function () {} }
  globalThis.setTimeout = function (fn, ms) {
    var id = ++seq, args = Array.prototype.slice.call(arguments, 2)
    timers[id] = function () { fn.apply(null, args) }
    call('setTimeout', { id: id, ms: ms || 0 })
    return id
  }
  globalThis.clearTimeout = function (id) {
    if (timers[id]) { delete timers[id]; call('clearTimeout', { id: id }) }
  }
  globalThis.lx = {
    EVENT_NAMES: EVENT_NAMES,
    version: '2.0.0',
    env: 'mobile',
    currentScriptInfo: info,
    on: function (name, handler) {
      if (name !== EVENT_NAMES.request) return Promise.reject(new Error('The event is not supported: ' + name))
      handlers[name] = handler
      return Promise.resolve()
    },
    send: function (name, data) {
      if (name !== EVENT_NAMES.inited && name !== EVENT_NAMES.updateAlert) return Promise.reject(new Error('The event is not supported: ' + name))
      call(name, data || {})
      return Promise.resolve()
    },
    request: function (url, options, callback) {
      if (typeof options === 'function') { callback = options; options = {} }
      var id = ++seq
      requests[id] = callback || function () {}
      call('request', { id: id, url: url, options: options || {} })
      return function () {
        if (requests[id]) { delete requests[id]; call('cancelRequest', { id: id }) }
      }
    },
    utils: {
      crypto: {
        md5: function (str) { return call('md5', { data: bytes(str) }) },
        randomBytes: function (size) { return buf(call('randomBytes', { size: size })) },
        aesEncrypt: function (data, mode, key, iv) {
          return buf(call('aesEncrypt', { data: bytes(data), mode: mode, key: bytes(key), iv: bytes(iv) }))
        },
        rsaEncrypt: function (data, key) { return buf(call('rsaEncrypt', { data: bytes(data), key: key })) },
      },
      buffer: {
        from: function (data, encoding) { return new Uint8Array(bytes(data, encoding)) },
        bufToString: function (data, format) { return call('bufToString', { data: bytes(data), format: format || 'utf8' }) },
      },
      zlib: { inflate: zlib('inflate'), deflate: zlib('deflate') },
    },
  }
  globalThis.__lx_dispatch__ = function (event, payload) {
    var msg = JSON.parse(payload)
    switch (event) {
      case 'info':
        Object.assign(info, msg)
        return true
      case 'invoke': {
        var handler = handlers[EVENT_NAMES.request]
        if (!handler) { call('result', { id: msg.id, error: 'no request handler' }); return true }
        Promise.resolve().then(function () { return handler(msg.payload) }).then(
          function (data) { call('result', { id: msg.id, data: data }) },
          function (err) { call('result', { id: msg.id, error: String((err && err.message) || err) }) })
        return true
      }
      case 'response': {
        var callback = requests[msg.id]
        if (!callback) return true
        delete requests[msg.id]
        if (msg.error != null) { callback(new Error(msg.error), null, null); return true }
        var body = msg.body
        try { body = JSON.parse(body) } catch (e) {}
        var resp = { statusCode: msg.statusCode, statusMessage: msg.statusMessage, headers: msg.headers, body: body }
        callback(null, resp, body)
        return true
      }
      case 'timer': {
        var fn = timers[msg]
        delete timers[msg]
        if (fn) fn()
        return true
      }
    }
    return false
  }
})()
"""
    }
}
