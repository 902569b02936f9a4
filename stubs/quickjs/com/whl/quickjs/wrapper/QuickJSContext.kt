// Stands in for the QuickJS-for-Android library (com.whl.quickjs): a JavaScript context, handed to Rhino (org.mozilla:rhino).
package com.whl.quickjs.wrapper

import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/** 与真库一样：只能在创建它的线程上使用，销毁后不可再用。 */
class QuickJSContext private constructor() {

    private val threadId = Thread.currentThread().id
    private var destroyed = false
    internal val scope: ScriptableObject = enter { it.initStandardObjects() }
    private val globalObject = JSObject(this, scope)

    fun evaluate(script: String, fileName: String): Any? {
        checkUsable()
        return enter { cx -> toJava(cx.evaluateString(scope, script, fileName, 1, null)) }
    }

    fun getGlobalObject(): JSObject {
        checkUsable()
        return globalObject
    }

    /**
     * In this stub, destroy only marks the context unusable; the real library also frees its
     * native QuickJS context.
     */
    fun destroy() {
        checkUsable()
        destroyed = true
    }

    internal fun checkUsable() {
        if (Thread.currentThread().id != threadId) throw QuickJSException("Must be call same thread in QuickJSContext.create!")
        if (destroyed) throw QuickJSException("Can not called this after QuickJSContext was destroyed!")
    }

    /** 进入 Rhino（解释模式，Android 上不能生成字节码），JS 异常转成 [QuickJSException]。 */
    internal fun <T> enter(block: (Context) -> T): T {
        val cx = Context.enter()
        try {
            cx.setInterpretedMode(true)
            cx.setLanguageVersion(Context.VERSION_ECMASCRIPT)
            return block(cx)
        } catch (e: RhinoException) {
            throw QuickJSException(e.message ?: e.details())
        } finally {
            Context.exit()
        }
    }

    internal fun toJava(value: Any?): Any? = when (value) {
        null, is Undefined -> null
        is CharSequence -> value.toString()
        is Function -> JSFunction(this, value)
        is Scriptable -> JSObject(this, value)
        else -> value
    }

    internal fun toJs(value: Any?): Any? = when (value) {
        is JSObject -> value.scriptable
        is JSCallFunction -> object : BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
            override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? =
                toJs(value.call(*args.map { toJava(it) }.toTypedArray()))
        }
        else -> value
    }

    companion object {
        @JvmStatic
        fun create(): QuickJSContext = QuickJSContext()
    }
}

class QuickJSException(message: String) : RuntimeException(message)
