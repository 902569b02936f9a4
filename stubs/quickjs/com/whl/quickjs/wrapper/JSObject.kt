// Stands in for the QuickJS-for-Android library (com.whl.quickjs): JS objects and functions, backed by Rhino (org.mozilla:rhino).
package com.whl.quickjs.wrapper

import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

open class JSObject internal constructor(
    internal val context: QuickJSContext,
    internal val scriptable: Scriptable,
) {
    fun setProperty(name: String, value: JSCallFunction) {
        context.checkUsable()
        context.enter { ScriptableObject.putProperty(scriptable, name, context.toJs(value)) }
    }

    fun getJSFunction(name: String): JSFunction? {
        context.checkUsable()
        return context.enter { ScriptableObject.getProperty(scriptable, name) as? Function }
            ?.let { JSFunction(context, it) }
    }

    /** 真库要手动释放引用计数；Rhino 的对象由 JVM 回收，无事可做。 */
    fun release() {}
}

class JSFunction internal constructor(context: QuickJSContext, private val function: Function) : JSObject(context, function) {
    /** 调用后跑完挂起的 Promise 任务（真库在每次调用后执行 pending job）。 */
    fun call(vararg args: Any?): Any? {
        context.checkUsable()
        return context.enter { cx ->
            val result = function.call(cx, context.scope, context.scope, args.map { context.toJs(it) }.toTypedArray())
            cx.processMicrotasks()
            context.toJava(result)
        }
    }
}

/** 暴露给 JS 的 Java 回调。 */
fun interface JSCallFunction {
    fun call(vararg args: Any?): Any?
}
