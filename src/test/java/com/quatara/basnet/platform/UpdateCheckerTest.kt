/*
 * Runs UpdateChecker against a local HTTP server that serves files from its update directory.
 * publish writes the version manifest that the checker fetches. The checker compares that version
 * with the app's own, updates the updateState and isChecking flows, and may post a notification.
 * The last test downloads an APK from the same server and checks the saved file and the install
 * intent.
 */
package com.quatara.basnet.platform

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.quatara.basnet.platform.updater.UpdateChecker
import com.quatara.basnet.ui.MainActivity
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = StandInServer.shared
    /**
     * The getter reads the list on each access, so assertions see notifications posted after the
     * property was declared.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The manifest carries a version, notes and a download URL that points back at the same
     * server.
     */
    private fun publish(version: String) = File(server.updateDir, "version.json").writeText(
        """{"version":"$version","notes":"Faster scans","url":"http://127.0.0.1:${server.port}/update/basnet.apk"}""",
    )

    @Test
    fun newerVersionIsAvailableAndNotifiesWithATapThatOpensAbout() = runBlocking {
        publish("1.2.0")
        UpdateChecker.checkAndNotifyIfAvailable(app)
        val info = UpdateChecker.updateState.value!!
        assertTrue(info.isAvailable)
        // The app's own version is 1.0.0, so 1.2.0 counts as newer.
        assertEquals("1.0.0" to "1.2.0", info.currentVersion to info.latestVersion)
        val tap: Intent = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Tapping the notification opens MainActivity with NAV_TO_ABOUT set.
        assertTrue(tap.getBooleanExtra("NAV_TO_ABOUT", false))
    }

    @Test
    fun sameVersionOrNoServerPostsNothing() = runBlocking {
        publish("1.0.0")
        UpdateChecker.checkAndNotifyIfAvailable(app)
        // Equal versions give a state with no update available and post no notification.
        assertFalse(UpdateChecker.updateState.value!!.isAvailable)
        assertTrue(notifications.isEmpty())

        // Binding port 0 takes a free port, and closing the socket leaves that port with no
        // listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        // basnet.updateUrl points the manifest request at the closed port. The previous value is
        // restored in finally so later checks use the server again.
        val saved = System.setProperty("basnet.updateUrl", "http://127.0.0.1:$closedPort/version.json")
        try {
            UpdateChecker.checkAndNotifyIfAvailable(app)
        } finally {
            System.setProperty("basnet.updateUrl", saved)
        }
        assertTrue(UpdateChecker.updateState.value!!.error.isNotEmpty())
        // A failed fetch leaves an error in the state, clears isChecking and still posts nothing.
        assertFalse(UpdateChecker.isChecking.value)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun downloadSavesTheFileAndStartsTheInstaller() = runBlocking {
        // The payload is 300 000 bytes in a pattern that repeats every 251 bytes, so bytes written
        // out of place would break the comparison.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        File(server.updateDir, "basnet.apk").writeBytes(bytes)
        // join waits for the returned job, so the file is complete before it is read.
        UpdateChecker.downloadAndInstall(app, "http://127.0.0.1:${server.port}/update/basnet.apk").join()
        assertArrayEquals(bytes, File(app.filesDir, "updates/basnet-update.apk").readBytes())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer is started with ACTION_VIEW and the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}
