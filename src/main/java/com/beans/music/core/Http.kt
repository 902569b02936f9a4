/*
 * Wraps OkHttp for coroutine callers. Every request goes through one of three clients built from
 * the same base, so all share the interceptor that can reroute requests to a configured service
 * address. The get/post helpers build a Request, drop empty header values and pass it to execute.
 * execute suspends on IO via Call.await and reads the whole body into an HttpResult. Cookie
 * helpers turn Set-Cookie lines or a Cookie header into ordered name-to-value maps.
 */
package com.beans.music.core

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object Http {

    /** 设置后（如 http://127.0.0.1:8700），各音乐平台的请求改发到这个地址，原主机名放在路径最前。 */
    const val SERVICE_BASE_KEY = "beans.hosts.base"

    private val serviceBase = Interceptor { chain ->
        val req = chain.request()
        // The preference is read on every request; a read failure, a missing value or an
        // unparsable URL all give null and leave the request unchanged.
        val base = runCatching { Prefs.string(SERVICE_BASE_KEY) }.getOrNull()?.toHttpUrlOrNull()
        // Requests already aimed at the base host pass through, so calls made directly to the
        // service address are not prefixed again.
        if (base == null || req.url.host == base.host) {
            chain.proceed(req)
        } else {
            val url = req.url.newBuilder()
                .scheme(base.scheme).host(base.host).port(base.port)
                .encodedPath("/" + req.url.host + req.url.encodedPath)
                .build()
            chain.proceed(req.newBuilder().url(url).build())
        }
    }

    /** 默认客户端：跟随重定向。 */
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(serviceBase)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** 不跟随任何重定向（含 http/https 互跳）的客户端。 */
    val noRedirectClient: OkHttpClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Built from client, so it keeps the rerouting interceptor and redirect following. The same
     * value sets both the whole-call limit and the read limit.
     */
    fun withTimeout(seconds: Long): OkHttpClient = client.newBuilder()
        .callTimeout(seconds, TimeUnit.SECONDS)
        .readTimeout(seconds, TimeUnit.SECONDS)
        .build()

    // ---------- 执行 ----------

    suspend fun execute(request: Request, httpClient: OkHttpClient = client): HttpResult =
        withContext(Dispatchers.IO) {
            // use closes the response after the body is read fully into memory. A null body
            // becomes an empty array, and finalUrl is the URL of the last request, after any
            // redirects.
            httpClient.newCall(request).await().use { resp ->
                HttpResult(
                    code = resp.code,
                    bodyBytes = resp.body?.bytes() ?: ByteArray(0),
                    headers = resp.headers,
                    finalUrl = resp.request.url.toString(),
                )
            }
        }

    suspend fun get(
        url: String,
        headers: Map<String, String> = emptyMap(),
        httpClient: OkHttpClient = client,
    ): HttpResult {
        val builder = Request.Builder().url(url).get()
        // Entries with empty values are skipped. header() replaces any earlier value for the same
        // name, so each name appears once.
        headers.forEach { (k, v) -> if (v.isNotEmpty()) builder.header(k, v) }
        return execute(builder.build(), httpClient)
    }

    suspend fun postForm(
        url: String,
        form: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
        httpClient: OkHttpClient = client,
    ): HttpResult {
        // Form fields are added in map order; FormBody handles their encoding.
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val builder = Request.Builder().url(url).post(body)
        headers.forEach { (k, v) -> if (v.isNotEmpty()) builder.header(k, v) }
        return execute(builder.build(), httpClient)
    }

    suspend fun postRaw(
        url: String,
        body: String,
        contentType: String,
        headers: Map<String, String> = emptyMap(),
        httpClient: OkHttpClient = client,
    ): HttpResult = postBytes(url, body.toByteArray(), contentType, headers, httpClient)

    /** 二进制 body。 */
    suspend fun postBytes(
        url: String,
        body: ByteArray,
        contentType: String,
        headers: Map<String, String> = emptyMap(),
        httpClient: OkHttpClient = client,
    ): HttpResult {
        val req = Request.Builder().url(url)
            .post(body.toRequestBody(contentType.toMediaType()))
        headers.forEach { (k, v) -> if (v.isNotEmpty()) req.header(k, v) }
        return execute(req.build(), httpClient)
    }

    suspend fun postJson(
        url: String,
        json: JSONObject,
        headers: Map<String, String> = emptyMap(),
        httpClient: OkHttpClient = client,
    ): HttpResult = postRaw(url, json.toString(), "application/json", headers, httpClient)
}

// ---------- 工具 ----------

/** OkHttp Call → suspend。 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
        override fun onResponse(call: Call, response: Response) {
            // A caller cancelled meanwhile never reads the response, so it is closed here.
            cont.resume(response) { _, _, _ -> response.close() }
        }
    })
    // A coroutine cancellation also cancels the OkHttp call. onFailure then checks isCancelled so
    // it does not resume a cancelled continuation.
    cont.invokeOnCancellation { runCatching { cancel() } }
}

/** URLEncoder 编码（空格→%20）后再替换若干字符。 */
fun String.urlEncode(): String =
    URLEncoder.encode(this, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

/** 解析多条 Set-Cookie 头为 name=value 映射。 */
fun parseSetCookies(setCookies: List<String>): Map<String, String> {
    val jar = LinkedHashMap<String, String>()
    // For example, "sid=abc; Path=/" gives sid to abc. "=x" is skipped because the name is empty,
    // and "a=" is dropped because its value is empty.
    setCookies.forEach { line ->
        // Set-Cookie: name=value; Path=/; HttpOnly → 取首段 name=value
        val first = line.substringBefore(';')
        val idx = first.indexOf('=')
        if (idx > 0) {
            val name = first.substring(0, idx).trim()
            val value = first.substring(idx + 1).trim()
            // A repeated name overwrites the earlier value but keeps that name's first position in
            // the map.
            if (value.isNotEmpty()) jar[name] = value
        }
    }
    return jar
}

/** 从 Cookie 头字符串解析 name=value。 */
fun parseCookieHeader(header: String): Map<String, String> {
    val jar = LinkedHashMap<String, String>()
    // For example, "a=1; b=; c" gives a to 1 and b to an empty value, while c, which has no "=",
    // is skipped.
    header.split(';').forEach { pair ->
        val idx = pair.indexOf('=')
        if (idx > 0) {
            val name = pair.substring(0, idx).trim()
            val value = pair.substring(idx + 1).trim()
            // Unlike parseSetCookies, empty values are kept here. A name that is blank after
            // trimming, as in " =x", is skipped.
            if (name.isNotEmpty()) jar[name] = value
        }
    }
    return jar
}
