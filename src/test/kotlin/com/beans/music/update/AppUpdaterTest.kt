/*
 * Tests AppUpdater against UpdateStub under Robolectric. A release one version code newer makes
 * check() report Available with the stub's name and notes, and downloadAndInstall then returns the
 * state to Idle and starts a package-archive VIEW intent on a content URI. An equal version code
 * gives UpToDate, and a truncated manifest gives Failed. AppUpdater.state is global, so tearDown
 * resets the release, the manifest override and the state after each test.
 */
package com.beans.music.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.beans.music.BuildConfig
import com.beans.music.StandIns
import com.beans.music.stubs.UpdateStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        StandIns.start()
    }

    @After
    fun tearDown() {
        // Offers the build's own version code again, so a later test that sets no release of its
        // own is offered no newer version.
        UpdateStub.release = UpdateStub.Release(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "")
        UpdateStub.manifestOverride = null
        AppUpdater.state.value = AppUpdater.State.Idle
    }

    @Test
    fun newerReleaseIsDownloadedAndHandedToTheInstaller() = runBlocking {
        UpdateStub.release = UpdateStub.Release(BuildConfig.VERSION_CODE + 1, "0.10.11", "修复若干问题")
        AppUpdater.check()
        val s = AppUpdater.state.value as AppUpdater.State.Available
        assertEquals("0.10.11", s.release.versionName)
        assertEquals("修复若干问题", s.release.notes)

        AppUpdater.downloadAndInstall(app, s.release)
        assertEquals(AppUpdater.State.Idle, AppUpdater.state.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data?.scheme)
    }

    @Test
    fun sameVersionIsUpToDateAndABrokenManifestFails() = runBlocking {
        AppUpdater.check()
        assertEquals(AppUpdater.State.UpToDate, AppUpdater.state.value)

        // A JSON object cut off mid-value, so parsing the manifest throws and check() has to end
        // in Failed.
        UpdateStub.manifestOverride = "{\"versionCode\": 99, \"versionName\": "
        AppUpdater.check()
        assertTrue(AppUpdater.state.value is AppUpdater.State.Failed)
    }
}
