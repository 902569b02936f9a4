// Stand-in for the update server behind BuildConfig.UPDATE_MANIFEST_URL: serves the version
// manifest (/version.json) of the release a test publishes (by default the app's own version) and
// that release's package file.
package com.beans.music.stubs

import com.beans.music.BuildConfig
import org.json.JSONObject

object UpdateStub : StubServer.Service {

    class Release(val versionCode: Int, val versionName: String, val notes: String, val size: Int = 200_000)

    @Volatile
    var release = Release(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "")

    /** When set, the manifest is served as this text instead (e.g. a broken one). */
    @Volatile
    var manifestOverride: String? = null

    private fun fileName(r: Release) = "beans-${r.versionName}.apk"

    override fun handle(call: StubServer.Call): StubServer.Reply? {
        val r = release
        return when (call.path) {
            "/version.json" -> manifestOverride?.let { StubServer.Reply.text(it, type = "application/json") }
                ?: StubServer.Reply.json(JSONObject()
                    .put("versionCode", r.versionCode)
                    .put("versionName", r.versionName)
                    .put("notes", r.notes)
                    .put("url", "${StubServer.base}/${call.host}/${fileName(r)}")
                    .toString())
            "/${fileName(r)}" -> StubServer.Reply(200, ByteArray(r.size) { (it * 31 + r.versionCode).toByte() },
                "application/vnd.android.package-archive")
            else -> null
        }
    }
}
