package com.beans.music

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.beans.music.core.Prefs
import com.beans.music.stubs.LxSyncStub
import com.beans.music.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-ins, points the app's settings at them, launches
 * MainActivity through BeansApp, lets it settle and writes a PNG of the screen. Its name is no
 * test name, so the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val base = StandIns.start()
        Prefs.putString("beans.account.server", base)
        Prefs.putString("beans.lxsync.host", LxSyncStub.start())
        ActivityScenario.launch(MainActivity::class.java)
        val settled = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < settled) {
            compose.waitForIdle()
            Thread.sleep(200)
        }
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot written to $png")
    }
}
