package com.quatara.basnet

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.quatara.basnet.platform.state.AppTaskController
import com.quatara.basnet.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandInServer

/**
 * The README's start command (scripts/start.sh), kept out of the test run: BasNetApp and MainActivity
 * start in their host, Robolectric, on a device whose Wi-Fi is up, with the stand-in server of stubs/
 * serving and the basnet.* settings pointing at it. After a few polling rounds it prints the text
 * the screen shows and, where native graphics run (x86_64), saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandInServer.shared
        TestWifi.connect()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(30_000) { AppTaskController.telemetry.value.size >= 3 }
        compose.waitForIdle()
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val png = File("target/start-screen.png")
            png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to ${png.absolutePath}")
        }
    }
}
