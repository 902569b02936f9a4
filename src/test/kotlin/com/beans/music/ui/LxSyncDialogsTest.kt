/*
 * Checks the pairing path of LxSyncDialogs against LxSyncStub. With no saved key, the client asks
 * for a code, the test types it into the dialog, picks a merge mode, and waits for the status to
 * report connected. tearDown disconnects and forgets keys, so the next test again starts without a
 * saved key.
 */
package com.beans.music.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.beans.music.StandIns
import com.beans.music.account.AccountManager
import com.beans.music.core.Prefs
import com.beans.music.stubs.LxSyncStub
import com.beans.music.sync.LxSyncClient
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LxSyncDialogsTest {

    @get:Rule
    val compose = createComposeRule()

    @After
    fun tearDown() {
        LxSyncClient.disconnect()
        LxSyncClient.forgetKeys()
    }

    @Test
    fun codePromptAnsweredPairsAndAsksHowToMerge() {
        StandIns.start()
        AccountManager.logout() // no account: the first sync asks how to merge
        // Stores the stub's address from start() under HOST_KEY before reconnect reads it.
        Prefs.putString(LxSyncClient.HOST_KEY, LxSyncStub.start())
        LxSyncStub.reset()
        // The stub accepts this code, and the test types the same digits into the dialog.
        LxSyncStub.code = "246810"
        compose.setContent { LxSyncDialogs() }

        LxSyncClient.reconnect() // no saved key yet
        compose.waitUntil(5_000) { LxSyncClient.needCode.value }
        compose.onNode(hasSetTextAction()).performTextInput("246810")
        compose.onNodeWithText("连接").performClick()
        // The merge-mode prompt only appears after the code is accepted, so the wait covers a full
        // pairing round trip.
        compose.waitUntil(10_000) { LxSyncClient.modeRequest.value != null }
        compose.onNodeWithText("本机列表 合并 远程列表").performClick()
        compose.waitUntil(10_000) { LxSyncClient.status.value.connected }
    }
}
