// Stand-in registry: every service stand-in registers its hosts here when the server starts.
package com.beans.music.stubs

object Services {
    fun registerAll() {
        StubServer.register("tuoz1", AccountStub)
        StubServer.register("updates.example", UpdateStub)
    }
}
