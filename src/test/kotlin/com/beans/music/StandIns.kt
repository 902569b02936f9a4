package com.beans.music

import androidx.test.core.app.ApplicationProvider
import com.beans.music.core.Http
import com.beans.music.core.Prefs
import com.beans.music.stubs.StubServer

/** Starts the stand-ins of stubs/ and points the app's service setting at them. */
object StandIns {
    fun start(): String {
        val base = StubServer.start()
        Prefs.init(ApplicationProvider.getApplicationContext())
        Prefs.putString(Http.SERVICE_BASE_KEY, base)
        return base
    }
}
