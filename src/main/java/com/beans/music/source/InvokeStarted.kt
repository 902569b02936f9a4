/*
 * Sends one invoke message, made of an id and a payload, to a live script runtime and reports
 * whether dispatch succeeded.
 */
package com.beans.music.source

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import org.json.JSONObject

internal class InvokeStarted(
    private val runtime: LXScriptRuntime,
    private val id: Int,
    private val payload: JSONObject,
) {
    fun invoke(): Boolean {
        // A dead runtime returns false with nothing sent and nothing logged.
        if (!runtime.isAlive) return false
        val message = JSONObject().put("id", id).put("payload", payload)
        val ok = runtime.dispatch("invoke", LXScriptRuntime.asciiJson(message.toString()))
        if (!ok) BeansLogger.log("第三方脚本调用异常：${runtime.sourceID}", LogLevel.DEBUG)
        return ok
    }
}
