/*
 * Tests AccountManager against the account server whose address StandIns.start() returns and setUp
 * stores under "beans.account.server". Each test registers a fresh user and then works through
 * AccountManager's calls, checking the result through the shared account state. AccountStub lets a
 * test revoke tokens, set a VIP expiry, or hold the server in the middle of a request. tearDown
 * logs out after each test, because AccountManager is an object shared by all tests and a session
 * left behind would carry into the next one.
 */
package com.beans.music.account

import android.os.Looper
import com.beans.music.BeansApp
import com.beans.music.StandIns
import com.beans.music.core.Http
import com.beans.music.core.Prefs
import com.beans.music.source.BuiltinSource
import com.beans.music.stubs.AccountStub
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {

    /**
     * Runs before each test, so the server address is in Prefs before the first AccountManager
     * call.
     */
    @Before
    fun setUp() {
        Prefs.putString("beans.account.server", StandIns.start())
    }

    @After
    fun tearDown() = AccountManager.logout()

    private fun register(): String {
        // A random suffix keeps repeated runs against the same server from clashing on a username,
        // e.g. "u" plus the first 8 characters of a UUID such as "u3f2a9c1b".
        val name = "u" + UUID.randomUUID().toString().take(8)
        // runBlocking lets tests that do not suspend call this helper. The tests expect
        // registering to also log in, since the username is checked right after.
        runBlocking { AccountManager.register(name, "pw1") }
        return name
    }

    @Test
    fun accountLifecycleAgainstTheServer() = runBlocking {
        val name = register()
        assertEquals(name, AccountManager.account.value?.username)

        AccountManager.changePassword("pw1", "pw2")
        AccountManager.refreshVip()
        assertEquals(name, AccountManager.account.value?.username)

        val jpeg = byteArrayOf(1, 2, 3, 4)
        AccountManager.uploadAvatar(jpeg)
        val url = AccountManager.account.value?.avatarUrl ?: error("no avatar")
        // The bytes fetched back from avatarUrl must match the upload byte for byte.
        assertArrayEquals(jpeg, Http.get(url).bodyBytes)

        AccountManager.logout()
        assertNull(AccountManager.account.value)
        // Only AccountException is caught, so any other error still fails the test. Reaching fail
        // means the old password was accepted.
        try {
            AccountManager.login(name, "pw1")
            fail("old password accepted")
        } catch (e: AccountManager.AccountException) {
        }
        AccountManager.login(name, "pw2")
        assertEquals(name, AccountManager.account.value?.username)
        // After a fresh login the avatar is still set, so it is kept on the server between
        // sessions.
        assertNotEquals(null, AccountManager.account.value?.avatar)
    }

    @Test
    fun logoutDuringARequestStaysLoggedOut() = runBlocking {
        // The same scenario runs for both refreshVip and uploadAvatar. Each pass registers a new
        // user, because the previous pass ended logged out.
        for (request in listOf<suspend () -> Unit>({ AccountManager.refreshVip() }, { AccountManager.uploadAvatar(byteArrayOf(1)) })) {
            register()
            // The account server is held while the request is in flight and the user logs out
            val call = synchronized(AccountStub) {
                // UNDISPATCHED runs the request on this thread up to its first suspension, so it
                // is already waiting on the server before logout runs inside the lock.
                async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { request() }
                    .also { AccountManager.logout() }
            }
            // Awaiting makes sure the late response has been handled before the check. A response
            // that arrives after logout must not bring the account back.
            call.await()
            assertNull(AccountManager.account.value)
        }
    }

    @Test
    fun rejectedTokenLogsOut() {
        AccountStub.revokeTokens(register())
        // handleAuthFailure logs out on the main thread, so the main looper is run while waiting
        val job = GlobalScope.async(Dispatchers.IO) { AccountManager.refreshVip() }
        // Main-looper tasks are idled every 5 ms until the job finishes. Without this, the logout
        // posted to the main thread would never run and the account would stay set.
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertNull(AccountManager.account.value)
    }

    @Test
    fun newAccountIsNotVipAndRedeemIsRefused() = runBlocking {
        register()
        AccountManager.refreshVip()
        assertFalse(AccountManager.isVip())
        try {
            // A new account's redeem attempt must throw AccountException and leave isVip false.
            AccountManager.redeem("ABCD-EFGH-JKLM")
            fail("redeem accepted")
        } catch (e: AccountManager.AccountException) {
        }
        assertFalse(AccountManager.isVip())
    }

    @Test
    fun vipEndsByServerTimeEvenWhenTheDeviceClockLags() = runBlocking {
        val name = register()
        // The server is told the VIP ends one day after the current wall-clock time.
        AccountStub.setVip(name, System.currentTimeMillis() + Duration.ofDays(1).toMillis())
        AccountManager.refreshVip()
        assertTrue(AccountManager.isVip())
        // Two days pass on the monotonic clock while the wall clock stays put (as if set back).
        ShadowSystemClock.advanceBy(Duration.ofDays(2))
        // trustedNow is expected to move with the monotonic clock. With the wall clock still at T,
        // trustedNow is about T+2d, which is past the T+1d expiry.
        assertTrue(AccountManager.trustedNow() > System.currentTimeMillis() + Duration.ofDays(1).toMillis())
        assertFalse(AccountManager.isVip())
    }

    @Test
    fun builtinSourceIsClearedWhenNotVip() = runBlocking {
        register()
        // A cached script is written first, so the test can check that a refresh for a non-VIP
        // account deletes it.
        val cached = File(BeansApp.context.filesDir, "builtin-source.js").apply { writeText("// script") }
        BuiltinSource.refreshIfNeeded(force = true)
        assertFalse(cached.exists())
        assertNull(BuiltinSource.activeSource())
    }
}
