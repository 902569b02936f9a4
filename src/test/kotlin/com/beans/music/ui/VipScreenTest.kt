/*
 * Registers a fresh account against the server address returned by StandIns.start(), then opens
 * VipScreen. It submits a redeem code and expects the server's refusal message to appear and the
 * account not to be VIP. tearDown logs out so the account does not carry into other tests.
 */
package com.beans.music.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.beans.music.StandIns
import com.beans.music.account.AccountManager
import com.beans.music.core.Prefs
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VipScreenTest {

    @get:Rule
    val compose = createComposeRule()

    @After
    fun tearDown() = AccountManager.logout()

    @Test
    fun refusedRedeemCodeShowsTheServersMessage() {
        // The server address is saved under the account pref key before register, so
        // AccountManager sends its requests there.
        Prefs.putString("beans.account.server", StandIns.start())
        // A random 8-character suffix gives each run a new user name.
        runBlocking { AccountManager.register("u" + UUID.randomUUID().toString().take(8), "pw1") }
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, "vip") { composable("vip") { VipScreen(nav) } }
        }
        // The screen scrolls, so each target is scrolled into view before it is used. Tapping the
        // 兑换码 row reveals the text field.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("兑换码"))
        compose.onNode(hasText("兑换码")).performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("abcd-efgh-jklm")
        // hasText matches the whole text by default, so "兑换" finds the button and not the 兑换码 row.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("兑换"))
        compose.onNodeWithText("兑换").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("兑换码无效或已被使用").fetchSemanticsNodes().isNotEmpty() }
        // After the refusal, the account is still not VIP.
        assertFalse(AccountManager.isVip())
    }
}
