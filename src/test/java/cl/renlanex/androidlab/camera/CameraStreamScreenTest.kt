/*
 * Screen tests for camera streaming. Each test registers a fake back camera with Robolectric's
 * CameraManager, optionally grants the camera permission, and shows CameraStreamScreen with a
 * fresh view model. The tests cover the permission request, the HTTP multipart framing and NSD
 * registration seen by a loopback client, pinch zoom clamped to the camera's range, and lens
 * labels. After each test, streaming is stopped and the CameraX provider is shut down, so that the
 * port and the camera are free for the next one.
 */
package cl.renlanex.androidlab.camera

import android.Manifest
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.util.Range
import android.util.Size
import androidx.activity.compose.setContent
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import cl.renlanex.androidlab.MainActivity
import cl.renlanex.androidlab.ui.CameraStreamScreen
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.DataInputStream
import java.net.ConnectException
import java.net.Socket
import java.util.concurrent.TimeUnit.SECONDS

/** The Cámara tab: CameraStreamScreen with its view model; clients connect to 127.0.0.1 only. */
@RunWith(RobolectricTestRunner::class)
class CameraStreamScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // A back camera for CameraX, as Robolectric's CameraManager offers it: zoom 1x to 4x, small outputs.
    private fun addBackCamera() {
        // The range 1 to 4 set below is the limit that setZoomRatio clamps pinch zoom to.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 320, 240))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, Size(320, 240)).addOutputSize(Size(320, 240)).build())
        }
        // Added under id "0" before the view model exists, so CameraX finds it when the provider
        // starts.
        shadowOf(rule.activity.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    private lateinit var viewModel: CameraStreamViewModel

    private fun showScreen(permission: Boolean) {
        addBackCamera()
        if (permission) shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Built on the activity's application and shared with the screen, so the test can read
        // uiState and reach the server directly.
        viewModel = CameraStreamViewModel(rule.activity.application)
        rule.runOnUiThread { rule.activity.setContent { CameraStreamScreen(viewModel) } }
    }

    // CameraX keeps one provider per process: shut it down so the next test starts it on its own camera.
    @After
    fun stopAndShutDownCameraX() {
        // Frees the port, so the next test's server can open it.
        viewModel.stopStreaming()
        ProcessCameraProvider.getInstance(rule.activity).get(5, SECONDS).shutdownAsync().get(5, SECONDS)
    }

    @Test
    fun withoutPermissionTheTapAsksForIt() {
        showScreen(permission = false)
        rule.onNodeWithText("Se necesita permiso de cámara").assertExists()
        rule.onNodeWithText("Iniciar transmisión").performClick()
        // The tap only requests the permission; streaming does not start, as the status check
        // below confirms.
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.CAMERA in asked)
        rule.onNodeWithText("Detenido").assertExists()
    }

    @Test
    fun streamsEachFrameAsOneMjpegPartUntilStopped() {
        showScreen(permission = true)
        rule.onNodeWithText("Iniciar transmisión").performClick()
        // Read from state because the status label embeds whatever local address the view model
        // found.
        val ip = viewModel.uiState.value.localIp
        rule.onNodeWithText("Transmitiendo (trasera) — http://$ip:8096/stream").assertExists()
        val nsd = shadowOf(rule.activity.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply {
            serviceName = NsdAdvertiser.SERVICE_NAME
            serviceType = NsdAdvertiser.SERVICE_TYPE
        }
        // The NSD shadow recorded a registration for the service name and type, and its port
        // matches the server's.
        assertEquals(8096, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service))?.port)

        // The request path must be /stream; the server skips headers up to the blank line and then
        // replies with the multipart headers.
        Socket("127.0.0.1", 8096).use { socket ->
            socket.getOutputStream().write("GET /stream HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            val input = DataInputStream(socket.getInputStream())
            val headers = input.readHeaders()
            assertEquals("HTTP/1.0 200 OK", headers.first())
            assertTrue("Content-Type: multipart/x-mixed-replace; boundary=frame" in headers)
            // Two frames of different lengths, so a wrong Content-Length in either part shows up.
            val frames = listOf(byteArrayOf(-1, -40, 1, 2, -1, -39), byteArrayOf(-1, -40, 3, -1, -39))
            // Both frames are sent before any is read; the socket buffers them until the loop
            // reads them.
            frames.forEach { viewModel.server.send(it) }
            for (frame in frames) {
                val part = input.readHeaders()
                assertEquals(listOf("--frame", "Content-Type: image/jpeg", "Content-Length: ${frame.size}"), part)
                assertArrayEquals(frame, ByteArray(frame.size).also { input.readFully(it) })
                // Each part ends with CRLF after the bytes, which readLine returns as an empty
                // line.
                assertEquals("", input.readLine())
            }

            rule.onNodeWithText("Detener transmisión").performClick()
            rule.onNodeWithText("Detenido").assertExists()
            // End of stream, because stopStreaming closes every client socket.
            assertEquals(-1, input.read())
        }
        // The registration is withdrawn by the stop.
        assertNull(nsd.getRegistrationListener(service))
        // Nothing listens on the port any more, so the connection is refused.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 8096) }
    }

    @Test
    fun pinchZoomsTheBoundCameraWithinItsRange() {
        showScreen(permission = true)
        rule.onNodeWithText("Iniciar transmisión").performClick()
        // Once CameraX is ready, the view model binds the camera on the main looper and CameraX opens it.
        val back = ProcessCameraProvider.getInstance(rule.activity).get(5, SECONDS).getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)
        // The bind listener runs on the main executor, so the main looper is idled on each poll
        // until the camera reports OPEN.
        rule.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            back.cameraState.value?.type == CameraState.Type.OPEN
        }
        // A pinch on the preview, one move at a time so the screen sees the ratio each move applied.
        fun pinch(block: TouchInjectionScope.(Offset) -> Unit) =
            rule.onRoot().performTouchInput { block(Offset(centerX, height * 0.2f)) }
        fun spread(halfSpan: Float) = pinch { at ->
            updatePointerTo(0, at - Offset(halfSpan, 0f))
            updatePointerTo(1, at + Offset(halfSpan, 0f))
            move()
        }
        // The fingers start 40 px apart, then move to 120 and to 80 px: a net spread of 2,
        // matching the asserted 2.0x. The move to 200 px spreads by a further 2.5, past the 4x
        // maximum set in addBackCamera, so the ratio is clamped to 4.0x.
        pinch { at -> down(0, at - Offset(20f, 0f)); down(1, at + Offset(20f, 0f)) }
        spread(60f)
        spread(40f)
        rule.onNodeWithText("Zoom: 2.0x (pellizca la vista previa)").assertExists()
        spread(100f)
        rule.onNodeWithText("Zoom: 4.0x (pellizca la vista previa)").assertExists()
        pinch { up(0); up(1) }
    }

    @Test
    fun switchingFlipsFrontAndBackInTheLabels() {
        showScreen(permission = true)
        // Before streaming, switching only flips the flag and the labels. After starting,
        // switching also rebinds the camera.
        rule.onNodeWithText("Cambiar a frontal").performClick()
        rule.onNodeWithText("Cambiar a trasera").assertExists()
        rule.onNodeWithText("Iniciar transmisión").performClick()
        rule.onNodeWithText("Transmitiendo (frontal)", substring = true).assertExists()
        rule.onNodeWithText("Cambiar a trasera").performClick()
        rule.onNodeWithText("Transmitiendo (trasera)", substring = true).assertExists()
    }

    /**
     * Returns the lines up to the first blank one, without it. The sequence also ends when
     * readLine returns null at end of stream.
     */
    private fun DataInputStream.readHeaders(): List<String> =
        generateSequence { @Suppress("DEPRECATION") readLine() }.takeWhile { it.isNotEmpty() }.toList()
}
