// Stand-in registry: every service stand-in registers its hosts here when the server starts.
package com.beans.music.stubs

object Services {
    fun registerAll() {
        StubServer.register("music.163.com", NetEaseStub)
        StubServer.register(LxSourceStub.HOST, LxSourceStub)
        StubServer.register("y.qq.com", QQStub)
        StubServer.register("kugou.com", KugouStub)
        StubServer.register("bilibili.com", BilibiliStub)
        StubServer.register("kuwo.cn", KuwoStub)
        StubServer.register("migu.cn", MiguStub)
        StubServer.register("tuoz1", AccountStub)
        StubServer.register("updates.example", UpdateStub)
        StubServer.register("spotify.com", SpotifyStub)
        StubServer.register("spotifycdn.com", SpotifyStub)
        StubServer.register("apple.com", AppleMusicStub)
    }
}
