/*
 * Screen tests for the gyroscope mouse. MockWebServer accepts WebSocket upgrades and queues each
 * text message it receives, and a shadow gyroscope feeds sensor events to the view model's
 * listener. The tests cover connecting and reconnecting, move messages scaled by the distance
 * slider, and click messages. Connection state is awaited by idling the main looper, and messages
 * are polled from the queue with a timeout.
 */
package cl.renlanex.androidlab.mouse

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import cl.renlanex.androidlab.MainActivity
import cl.renlanex.androidlab.ui.MouseScreen
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The Mouse tab: MouseScreen with its MouseViewModel, and MockWebServer on 127.0.0.1 as the relay. */
@RunWith(RobolectricTestRunner::class)
class MouseScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val relay = MockWebServer()
    /**
     * Filled from the server's thread and drained by poll with a timeout, so the test waits for
     * messages without sleeping.
     */
    private val messages = LinkedBlockingQueue<String>()
    /**
     * Added to the SensorManager before the view model is created, so the view model can find a
     * gyroscope.
     */
    private val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
    private lateinit var sensorManager: SensorManager
    private lateinit var viewModel: MouseViewModel

    @Before
    fun showScreen() {
        sensorManager = rule.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensorManager).addSensor(gyroscope)
        viewModel = MouseViewModel(rule.activity.application)
        rule.runOnUiThread { rule.activity.setContent { MouseScreen(viewModel) } }
    }

    @After
    fun stopRelay() {
        viewModel.disconnect()
        relay.shutdown()
    }

    /**
     * Each call queues one upgrade response, and each connection consumes one, so two connections
     * need two calls. The URL's http scheme is rewritten to ws.
     */
    private fun relayUrl(): String {
        relay.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { messages += text }
            // Answers the client's close frame, so a disconnect finishes its handshake.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        }))
        return relay.url("/").toString().replace("http", "ws")
    }

    // The relay's callbacks reach the state through the main looper, which Robolectric runs only when idled.
    private fun waitConnected(connected: Boolean) = rule.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        viewModel.uiState.value.connected == connected
    }

    @Test
    fun connectsDisconnectsAndReconnectsToTheRelay() {
        // Port 1 has nothing listening, so the attempt fails. The sleep gives it time, and the
        // state must still read as disconnected.
        viewModel.connect("ws://127.0.0.1:1/")
        Thread.sleep(300)
        rule.onNodeWithText("Desconectado").assertExists()

        val url = relayUrl()
        viewModel.connect(url)
        waitConnected(true)
        rule.onNodeWithText("Conectado a $url").assertExists()

        rule.onNodeWithText("Desconectar").performClick()
        waitConnected(false)
        rule.onNodeWithText("Desconectado").assertExists()

        // Only queues a second upgrade; the Conectar button reconnects to the last URL, as the
        // label check shows.
        relayUrl()
        rule.onNodeWithText("Conectar").performClick()
        waitConnected(true)
        rule.onNodeWithText("Conectado a $url").assertExists()
        // One request for each successful connection; the failed attempt never reached the relay.
        assertEquals(2, relay.requestCount)
    }

    @Test
    fun gyroscopeMovesOutsideTheDeadZoneScaledByTheDistance() {
        viewModel.connect(relayUrl())
        waitConnected(true)
        fun rotate(timestampNs: Long, wx: Float, wz: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(gyroscope).setTimestamp(timestampNs)
                .setValues(floatArrayOf(wx, 0f, wz)).build()
        )

        // The first event gives no interval to scale by. The second falls in the dead zone and
        // sends nothing, otherwise its message would be polled first, but it still moves the
        // clock, so the third spans 0.5 s.
        rotate(1_000_000_000, 1f, 1f)         // only seeds the clock
        rotate(1_500_000_000, 0.02f, -0.01f)  // both rates in the dead zone
        // dx = -0.5 × 0.5 s × 350 = -87.5 and dy = -(-0.25) × 0.5 s × 350 = 43.75, the signs taken
        // from the asserted message.
        rotate(2_000_000_000, -0.25f, 0.5f)   // 0.5 s at 1.0 m: 350 px per rad
        assertEquals("""{"type":"move","dx":-87.5,"dy":43.75}""", messages.poll(5, SECONDS))

        rule.onNodeWithText("Distancia a la pantalla: 1.0 m").assertExists()
        // Sets the distance slider to 2 through its SetProgress semantics action, as a drag would.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        rule.onNodeWithText("Distancia a la pantalla: 2.0 m").assertExists()
        rotate(2_500_000_000, 0f, 0.5f)
        // At 2.0 m the gain doubles to 700 px per rad: -0.5 × 0.5 s × 700 = -175.0, and a zero wx
        // gives dy 0.0.
        assertEquals("""{"type":"move","dx":-175.0,"dy":0.0}""", messages.poll(5, SECONDS))
    }

    @Test
    fun clickButtonsSendLeftAndRight() {
        viewModel.connect(relayUrl())
        waitConnected(true)
        rule.onNodeWithText("Click\nIzquierdo").performClick()
        rule.onNodeWithText("Click\nDerecho").performClick()
        // Messages arrive in click order, left then right.
        assertEquals("""{"type":"click","button":"left"}""", messages.poll(5, SECONDS))
        assertEquals("""{"type":"click","button":"right"}""", messages.poll(5, SECONDS))
    }
}
