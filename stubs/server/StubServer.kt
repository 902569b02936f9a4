// Stand-in for every outside service the app talks to: one small HTTP server on a loopback port,
// started in-process by the tests and by the start command. The app reaches it through the
// `beans.hosts.base` setting (core.Http puts the real host first in the path); each service
// registers a handler for its hosts and answers from the shared Catalog.
package com.beans.music.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin

object StubServer {

    /** One request as the service sees it: the real host, its path, query and form fields. */
    class Call(
        val method: String,
        val host: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
    ) {
        val text: String get() = String(body, Charsets.UTF_8)
        /** Query and urlencoded form fields together (form wins). */
        val params: Map<String, String> by lazy {
            val form = if (headers["content-type"]?.contains("x-www-form-urlencoded") == true) parseQuery(text) else emptyMap()
            query + form
        }
        fun param(name: String): String? = params[name]
        fun cookie(name: String): String? = headers["cookie"]?.split(';')
            ?.map { it.trim() }?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
    }

    class Reply(
        val code: Int,
        val body: ByteArray,
        val type: String = "application/json; charset=utf-8",
        val headers: Map<String, String> = emptyMap(),
    ) {
        companion object {
            fun json(text: String, code: Int = 200, headers: Map<String, String> = emptyMap()) =
                Reply(code, text.toByteArray(), headers = headers)
            fun text(text: String, code: Int = 200, type: String = "text/plain; charset=utf-8") =
                Reply(code, text.toByteArray(), type)
            val notFound get() = text("not found", 404)
        }
    }

    fun interface Service {
        /** null: this service has no such endpoint (404). */
        fun handle(call: Call): Reply?
    }

    private val services = LinkedHashMap<String, Service>()
    private var server: HttpServer? = null

    /** Base URL, e.g. http://127.0.0.1:41234 (set once started). */
    lateinit var base: String
        private set

    /** Registers [service] for a host and its subdomains. */
    @Synchronized
    fun register(domain: String, service: Service) {
        services[domain] = service
    }

    @Synchronized
    fun start(): String {
        server?.let { return base }
        Services.registerAll()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> serve(ex) }
        s.executor = Executors.newFixedThreadPool(8)
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    /** A URL on this server that plays a short generated tone (what the song-URL endpoints hand out). */
    fun audioUrl(key: String): String = "$base/audio/$key.wav"

    private fun serve(ex: HttpExchange) {
        try {
            // The service host is read from the first path segment, not from the Host header that
            // a real server would route on.
            val raw = ex.requestURI.rawPath.trimStart('/')
            val host = raw.substringBefore('/')
            val path = "/" + raw.substringAfter('/', "")
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString("; ") }
            val body = ex.requestBody.readBytes()
            val reply = if (host == "audio") {
                Reply(200, wav(path.removePrefix("/").removeSuffix(".wav")), "audio/wav")
            } else {
                val call = Call(ex.requestMethod, host, path, parseQuery(ex.requestURI.rawQuery ?: ""), headers, body)
                serviceFor(host)?.handle(call) ?: Reply.notFound
            }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        } catch (e: Throwable) {
            runCatching {
                val msg = (e.message ?: e.toString()).toByteArray()
                ex.sendResponseHeaders(500, msg.size.toLong())
                ex.responseBody.use { it.write(msg) }
            }
        } finally {
            ex.close()
        }
    }

    @Synchronized
    private fun serviceFor(host: String): Service? =
        services.entries.firstOrNull { (d, _) -> host == d || host.endsWith(".$d") }?.value

    fun parseQuery(q: String): Map<String, String> = q.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** 2 s of 16-bit mono sine at 8 kHz; the pitch follows the key. */
    fun wav(key: String, seconds: Int = 2): ByteArray {
        val rate = 8000
        val n = rate * seconds
        val freq = 220.0 + (key.hashCode().toLong() and 0xff) * 2
        val data = ByteArrayOutputStream()
        for (i in 0 until n) {
            val v = (sin(2 * PI * freq * i / rate) * 8000).toInt()
            data.write(v and 0xff); data.write((v shr 8) and 0xff)
        }
        val out = ByteArrayOutputStream()
        fun int(v: Int) { for (k in 0..3) out.write((v shr (8 * k)) and 0xff) }
        fun short(v: Int) { out.write(v and 0xff); out.write((v shr 8) and 0xff) }
        out.write("RIFF".toByteArray()); int(36 + data.size()); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
        out.write("data".toByteArray()); int(data.size()); data.writeTo(out)
        return out.toByteArray()
    }
}
