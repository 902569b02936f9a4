// Stand-in registry: every service stand-in registers its hosts here when the server starts.
package com.beans.music.stubs

object Services {
    fun registerAll() {
        StubServer.register("kugou.com", KugouStub)
        StubServer.register("bilibili.com", BilibiliStub)
        StubServer.register("kuwo.cn", KuwoStub)
        StubServer.register("migu.cn", MiguStub)
    }
}
