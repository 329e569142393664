/*
 * Tests the update checker against MockWebServer, with AppNavHost showing its banner and its
 * manual check message. Each test queues JSON answers, and the main looper's clock is advanced so
 * the periodic checks and the flow updates run. The tests cover the banner appearing only for a
 * higher versionCode with a non-blank APK URL, the manual result shown for three seconds and then
 * hidden, including the error text once the endpoint is down, and the tap that deletes an old APK,
 * queues a DownloadManager request and opens the installer on that download's completion
 * broadcast.
 */
package cl.renlanex.androidlab.update

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import cl.renlanex.androidlab.AppNavHost
import cl.renlanex.androidlab.MainActivity
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update checker: AppNavHost with an UpdateChecker whose endpoint is MockWebServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Answers are queued per test; a request with nothing queued waits at the server until an
     * answer is added.
     */
    private val endpoint = MockWebServer()

    @After
    fun stopEndpoint() = endpoint.shutdown()

    private fun showApp(vararg answers: String): UpdateChecker {
        answers.forEach { endpoint.enqueue(MockResponse().setBody(it)) }
        // The checker is pointed at this server's /updates path instead of its usual endpoint.
        val checker = UpdateChecker(rule.activity, endpoint.url("/updates").toString())
        rule.runOnUiThread { rule.activity.setContent { AppNavHost(checker, rule.activity.lifecycleScope) } }
        return checker
    }

    // Runs the main looper until the condition holds, advancing its clock by [step] each time.
    private fun idleUntil(step: Duration = Duration.ZERO, condition: () -> Boolean) = rule.waitUntil(10_000) {
        // A zero step just runs what is due, while a non-zero step also moves the clock, so delays
        // between checks elapse.
        shadowOf(Looper.getMainLooper()).idleFor(step)
        condition()
    }

    // The check sets updateAvailable on an IO thread, so the UI, not the flow, tells when the banner is there.
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun periodicCheckShowsTheBannerOnlyForANewerVersionWithAnApk() {
        // The first answer has the current versionCode, and the second has a higher one but a
        // blank APK URL, so neither may show the banner.
        val checker = showApp(
            """{"versionCode":10,"version":"0.5.4","apkUrl":"http://127.0.0.1/a.apk"}""",
            """{"versionCode":11,"version":"0.6.0","apkUrl":" "}""",
        )
        checker.start(rule.activity.lifecycleScope)
        // Each check starts only after the one before it has finished and 5 s have passed; the third
        // waits at the endpoint until its answer is queued.
        idleUntil(Duration.ofSeconds(5)) { endpoint.requestCount == 3 }
        // Two checks have finished without a banner, and the third is still waiting for its
        // answer.
        rule.onNodeWithText("Actualización disponible", substring = true).assertDoesNotExist()
        endpoint.enqueue(MockResponse().setBody("""{"versionCode":11,"version":"0.6.0","apkUrl":"http://127.0.0.1/a.apk"}"""))
        idleUntil { shows("Actualización disponible (v0.6.0) — toca para instalar") }
        checker.stop()
    }

    @Test
    fun manualCheckTellsTheResultForThreeSeconds() {
        val checker = showApp("""{"versionCode":10,"version":"0.5.4","apkUrl":"http://127.0.0.1/a.apk"}""")
        // The refresh button runs a check right away and sets lastManualCheckMessage.
        rule.onNodeWithText("🔄").performClick()
        idleUntil { checker.lastManualCheckMessage.value != null }
        rule.onNodeWithText("Ya tienes la última versión (v0.5.4)").assertExists()
        // The message is cleared by a delay on the Compose clock, so advancing it by 3 s hides it.
        rule.mainClock.advanceTimeBy(3_000)
        rule.onNodeWithText("Ya tienes la última versión (v0.5.4)").assertDoesNotExist()

        // With the server gone the next check cannot connect, and the message starts with the
        // failure prefix.
        endpoint.shutdown()
        rule.onNodeWithText("🔄").performClick()
        idleUntil { checker.lastManualCheckMessage.value != null }
        rule.onNodeWithText("No se pudo revisar: ", substring = true).assertExists()
    }

    @Test
    fun bannerDownloadsTheApkAndOpensTheInstallerWhenDone() {
        val apkUrl = "http://127.0.0.1/app-release.apk"
        val checker = showApp("""{"versionCode":11,"version":"0.6.0","apkUrl":"$apkUrl"}""")
        checker.checkNow(rule.activity.lifecycleScope)
        idleUntil { shows("Actualización disponible (v0.6.0) — toca para instalar") }
        val apk = File(rule.activity.getExternalFilesDir("updates"), "app-release.apk")
        apk.writeBytes(byteArrayOf(0)) // an earlier download's APK, which must not keep the new one from its name
        rule.onNodeWithText("Actualización disponible (v0.6.0) — toca para instalar").performClick()
        // Tapping the banner deleted the older file before queueing the download to that name.
        assertFalse(apk.exists())

        val downloads = shadowOf(rule.activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(apkUrl, request.uri.toString())
        // The destination is the same file in the app's external updates directory.
        assertEquals(Uri.fromFile(apk), request.destination)

        val app = shadowOf(rule.activity.application)
        fun downloadComplete(id: Long) {
            rule.activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        apk.writeBytes(byteArrayOf(1))
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // An id that does not belong to this download starts nothing.
        downloadComplete(7)
        assertNull(app.nextStartedActivity)
        // 0 is the id the shadow DownloadManager gave this download, so the installer is started.
        downloadComplete(0)
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is offered through the app's FileProvider, under its updates path.
        assertEquals("content://cl.renlanex.androidlab.fileprovider/updates/app-release.apk", install.data.toString())
    }
}
