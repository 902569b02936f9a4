/*
 * UI test of AccountScreen inside a NavHost with the single route "account". setUp registers a
 * user and logs out, so the screen opens on the login form with a known account. logIn types into
 * the fields by their labels and taps the login button. The tests cover logging in and out, and
 * the server's error message for a wrong password.
 */
package com.beans.music.ui

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {

    @get:Rule
    val compose = createComposeRule()

    /**
     * JUnit makes a new instance for each test, so each test registers its own random user.
     */
    private val name = "u" + UUID.randomUUID().toString().take(8)

    @Before
    fun setUp() {
        Prefs.putString("beans.account.server", StandIns.start())
        runBlocking { AccountManager.register(name, "pw1") }
        // Registering logs in, so logout brings the screen back to its logged-out state.
        AccountManager.logout()
        compose.setContent {
            val nav = rememberNavController()
            // AccountScreen takes a NavController, so it is hosted in a NavHost.
            NavHost(nav, "account") { composable("account") { AccountScreen(nav) } }
        }
    }

    @After
    fun tearDown() = AccountManager.logout()

    private fun logIn(password: String) {
        compose.onNodeWithText("用户名").performTextInput(name)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onAllNodesWithText("登录").onLast().performClick() // the tab above has the same label
    }

    @Test
    fun logInThenLogOut() {
        logIn("pw1")
        // Login runs in the background, so the test waits up to 5 s for the account.
        compose.waitUntil(5_000) { AccountManager.account.value != null }
        compose.onNodeWithText("我的账号").assertExists()
        assertEquals(name, AccountManager.account.value?.username)

        compose.onNodeWithText("退出登录").performClick()
        // Logging out needs a confirmation step, and the account must be null right after
        // confirming.
        compose.onNodeWithText("退出").performClick()
        assertNull(AccountManager.account.value)
        compose.onNodeWithText("登录账号").assertExists()
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        logIn("wrong")
        // waitUntil polls the semantics tree for the server's message text.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("用户名或密码错误").fetchSemanticsNodes().isNotEmpty() }
        assertNull(AccountManager.account.value)
    }
}
