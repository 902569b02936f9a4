// Stands in for the QuickJS-for-Android library (com.whl.quickjs): the loader, here backed by Rhino (org.mozilla:rhino).
package com.whl.quickjs.android

object QuickJSLoader {
    /** 真库在这里加载 native 引擎；替身改为确认 Rhino 在类路径上。 */
    @JvmStatic
    fun init() {
        Class.forName("org.mozilla.javascript.Context")
    }
}
