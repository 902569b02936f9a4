/*
 * Tests LxSyncClient against LxSyncStub: pairing with a code, reconnecting with the stored key,
 * rejecting a wrong code, and syncing lists both ways. The client works in the background, so the
 * tests poll its modeRequest, status and needCode flows with until. setUp starts and resets the
 * stub and sets the code the tests use. tearDown disconnects, forgets keys and dismisses the code
 * prompt, so each test starts unpaired.
 */
package com.beans.music.sync

import com.beans.music.StandIns
import com.beans.music.account.AccountManager
import com.beans.music.store.LocalLibraryStore
import com.beans.music.stubs.LxSyncStub
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LxSyncClientTest {
    private lateinit var host: String

    @Before
    fun setUp() {
        StandIns.start()
        AccountManager.logout() // no account, empty local lists
        host = LxSyncStub.start()
        LxSyncStub.reset()
        // Must match the code connectWithCode passes. Any other code counts as wrong.
        LxSyncStub.code = "246810"
    }

    @After
    fun tearDown() {
        LxSyncClient.disconnect()
        LxSyncClient.forgetKeys()
        LxSyncClient.dismissCode()
    }

    private fun until(what: String, cond: () -> Boolean) {
        // Polls up to 750 times at 20 ms, about 15 s, and returns as soon as the condition holds.
        // On timeout it throws an AssertionError that names what it was waiting for.
        repeat(750) { if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out waiting for $what")
    }

    /** Pairs with the code; the first sync asks the UI how to merge. */
    private fun connectWithCode(mode: String) {
        LxSyncClient.connectWithCode(host, "246810")
        // The first sync waits for answerMode, so the request must exist before it is answered.
        until("mode request") { LxSyncClient.modeRequest.value != null }
        assertEquals(LxSyncStub.SERVER_NAME, LxSyncClient.modeRequest.value?.serverName)
        LxSyncClient.answerMode(mode)
        // The connection counts as made only after the mode is answered.
        until("connected") { LxSyncClient.status.value.connected }
    }

    private fun serverListNames() =
        LxSyncStub.listData()["userList"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }

    private fun localListNames() = LocalLibraryStore.userLists.map { it.name }

    /**
     * Builds a list_create action at position 0 with one list. The cast is needed because
     * parseToJsonElement returns a JsonElement.
     */
    private fun createAction(id: String, name: String) = LxMusicInfo.json.parseToJsonElement(
        """{"action":"list_create","data":{"position":0,"listInfos":[{"id":"$id","name":"$name"}]}}""",
    ) as JsonObject

    @Test
    fun pairsWithCodeThenUsesTheKeyUntilKeysAreForgotten() {
        connectWithCode("merge_local_remote")
        LxSyncClient.disconnect()
        assertFalse(LxSyncClient.status.value.connected)

        LxSyncClient.reconnect()
        until("connected with the key") { LxSyncClient.status.value.connected }
        // pairedClients staying at 1 shows that reconnect used the saved key instead of pairing
        // again.
        assertEquals(1, LxSyncStub.pairedClients)

        LxSyncClient.disconnect()
        LxSyncClient.forgetKeys()
        LxSyncClient.reconnect()
        // With the keys gone, reconnect cannot authenticate and asks for the code instead.
        until("code prompt") { LxSyncClient.needCode.value }
        assertFalse(LxSyncClient.status.value.connected)
    }

    @Test
    fun wrongCodeAsksForTheCodeAgain() {
        LxSyncClient.connectWithCode(host, "000000")
        until("code prompt") { LxSyncClient.needCode.value }
        // A code that does not match sets this status message and pairs no client.
        assertEquals("连接码无效", LxSyncClient.status.value.message)
        assertEquals(0, LxSyncStub.pairedClients)
    }

    @Test
    fun listsSyncBothWays() {
        // A local list and a queued server action both exist before connecting, so the merge must
        // combine them, with the local list first on both sides.
        LocalLibraryStore.createPlaylist("本机歌单")
        LxSyncStub.pushAction(createAction("userlist_server", "服务器歌单"))
        connectWithCode("merge_local_remote")
        assertEquals(listOf("本机歌单", "服务器歌单"), localListNames())
        assertEquals(listOf("本机歌单", "服务器歌单"), serverListNames())

        LocalLibraryStore.createPlaylist("连上后新建")
        // A list created after connecting reaches the server without any explicit sync call.
        until("local change on the server") { "连上后新建" in serverListNames() }

        LxSyncStub.pushAction(createAction("userlist_remote", "别的设备新建"))
        // The remote list is expected at the front of the local lists, matching position 0 in the
        // action.
        until("remote change in the library") { localListNames().firstOrNull() == "别的设备新建" }
    }
}
