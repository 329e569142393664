package cl.renlanex.androidlab.camera

import android.Manifest
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cl.renlanex.androidlab.MainActivity
import cl.renlanex.androidlab.ui.CameraStreamScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.DataInputStream
import java.net.ConnectException
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class CameraStreamScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun showScreen(permission: Boolean): CameraStreamViewModel {
        ShadowLog.stream = System.out
        if (permission) shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val viewModel = CameraStreamViewModel(rule.activity.application)
        rule.runOnUiThread { rule.activity.setContent { CameraStreamScreen(viewModel) } }
        return viewModel
    }

    @Test
    fun withoutPermissionTheTapAsksForIt() {
        showScreen(permission = false)
        rule.onNodeWithText("Se necesita permiso de cámara").assertExists()
        rule.onNodeWithText("Iniciar transmisión").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.CAMERA in asked)
        rule.onNodeWithText("Detenido").assertExists()
    }

    @Test
    fun streamsEachFrameAsOneMjpegPartUntilStopped() {
        val viewModel = showScreen(permission = true)
        rule.onNodeWithText("Iniciar transmisión").performClick()
        val ip = viewModel.uiState.value.localIp
        rule.onNodeWithText("Transmitiendo (trasera) — http://$ip:8096/stream").assertExists()

        Socket("127.0.0.1", 8096).use { socket ->
            socket.getOutputStream().write("GET /stream HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            val input = DataInputStream(socket.getInputStream())
            val headers = input.readHeaders()
            assertEquals("HTTP/1.0 200 OK", headers.first())
            assertTrue("Content-Type: multipart/x-mixed-replace; boundary=frame" in headers)
            val frames = listOf(byteArrayOf(-1, -40, 1, 2, -1, -39), byteArrayOf(-1, -40, 3, -1, -39))
            frames.forEach { viewModel.server.send(it) }
            for (frame in frames) {
                val part = input.readHeaders()
                assertEquals(listOf("--frame", "Content-Type: image/jpeg", "Content-Length: ${frame.size}"), part)
                assertArrayEquals(frame, ByteArray(frame.size).also { input.readFully(it) })
                assertEquals("", input.readLine())
            }

            rule.onNodeWithText("Detener transmisión").performClick()
            rule.onNodeWithText("Detenido").assertExists()
            assertEquals(-1, input.read())
        }
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 8096) }
    }

    @Test
    fun switchingFlipsFrontAndBackInTheLabels() {
        val viewModel = showScreen(permission = true)
        rule.onNodeWithText("Cambiar a frontal").performClick()
        rule.onNodeWithText("Cambiar a trasera").assertExists()
        rule.onNodeWithText("Iniciar transmisión").performClick()
        rule.onNodeWithText("Transmitiendo (frontal)", substring = true).assertExists()
        rule.onNodeWithText("Cambiar a trasera").performClick()
        rule.onNodeWithText("Transmitiendo (trasera)", substring = true).assertExists()
        viewModel.stopStreaming()
    }

    private fun DataInputStream.readHeaders(): List<String> =
        generateSequence { @Suppress("DEPRECATION") readLine() }.takeWhile { it.isNotEmpty() }.toList()
}
