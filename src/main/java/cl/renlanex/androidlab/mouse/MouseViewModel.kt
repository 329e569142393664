/*
 * Turns gyroscope angular rates into relative pointer moves and also sends left and right clicks
 * through a RelayClient. connect replaces any existing client, stores the URL and starts sensor
 * listening. disconnect and onCleared stop both. The client's connection callback updates uiState
 * on viewModelScope. Each sensor event integrates the rate over the time since the previous event
 * and scales it by the chosen distance.
 */
package cl.renlanex.androidlab.mouse

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cl.renlanex.androidlab.network.RelayClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.abs

class MouseViewModel(application: Application) : AndroidViewModel(application), SensorEventListener {

    /**
     * The connected flag changes only through the RelayClient callback.
     */
    data class UiState(
        val connected: Boolean = false,
        val serverUrl: String = "wss://mouse.relay.example",
        /** Distancia imaginaria de la pantalla (metros). Más lejos = movimiento más amplio. */
        val distanciaMetros: Float = DISTANCIA_DEFAULT,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState

    private val sensorManager: SensorManager =
        application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gyroscope: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    /**
     * Null while disconnected, so clicks and moves do nothing.
     */
    private var relayClient: RelayClient? = null
    /**
     * Zero means there is no previous sample yet.
     */
    private var lastTimestampNs: Long = 0L

    // ── Conexión ────────────────────────────────────────────────────────────

    fun connect(url: String = _uiState.value.serverUrl) {
        // Only one client is kept; the old one is closed before the replacement is created.
        relayClient?.disconnect()
        relayClient = RelayClient(url) { connected ->
            viewModelScope.launch {
                _uiState.value = _uiState.value.copy(connected = connected)
            }
        }.also { it.connect() }
        _uiState.value = _uiState.value.copy(serverUrl = url)
        // Listening starts right away without waiting for the connected callback.
        startListening()
    }

    fun disconnect() {
        stopListening()
        relayClient?.disconnect()
        relayClient = null
    }

    // ── Botones ─────────────────────────────────────────────────────────────

    fun clickLeft() = relayClient?.sendClick("left")
    fun clickRight() = relayClient?.sendClick("right")

    /**
     * The value is stored as given; DISTANCIA_MIN and DISTANCIA_MAX are not applied here.
     */
    fun setDistancia(metros: Float) {
        _uiState.value = _uiState.value.copy(distanciaMetros = metros)
    }

    // ── Giroscopio ───────────────────────────────────────────────────────────

    private fun startListening() {
        // Without a gyroscope no events arrive and the pointer never moves.
        gyroscope?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    private fun stopListening() {
        sensorManager.unregisterListener(this)
        // The reset makes the next session's first event reseed the timestamp instead of producing
        // a huge dt.
        lastTimestampNs = 0L
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The first event only records its timestamp, because a delta needs two samples.
        if (lastTimestampNs == 0L) {
            lastTimestampNs = event.timestamp
            return
        }

        // Converts nanoseconds to seconds; for example, a 20 ms gap gives dt = 0.02.
        val dt = (event.timestamp - lastTimestampNs) / 1_000_000_000f
        lastTimestampNs = event.timestamp

        // Eje X del giroscopio: girar la muñeca arriba/abajo
        // Eje Z del giroscopio: girar la muñeca izquierda/derecha
        val wx = event.values[0]  // rad/s, adelante/atrás
        val wz = event.values[2]  // rad/s, izquierda/derecha

        // Example: at distance 1.0, wz = 0.5 rad/s and dt = 0.02, the result is dx = -0.5 × 0.02 ×
        // 350 = -3.5.
        val sensibilidad = _uiState.value.distanciaMetros * PIXELS_POR_METRO

        // Each axis is zeroed independently when its rate is within the deadzone, which suppresses
        // small drift; the sign is inverted for both axes.
        val rawDx = if (abs(wz) > DEADZONE) (-wz) * dt * sensibilidad else 0f
        val rawDy = if (abs(wx) > DEADZONE) (-wx) * dt * sensibilidad else 0f

        // Nothing is sent when both axes fall inside the deadzone.
        if (rawDx != 0f || rawDy != 0f) {
            relayClient?.sendMove(rawDx, rawDy)
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Releases the sensor listener and the relay connection when the ViewModel is destroyed.
     */
    override fun onCleared() {
        disconnect()
    }

    companion object {
        /**
         * Measured in rad/s.
         */
        private const val DEADZONE = 0.02f
        // Factor de sensibilidad por metro de distancia
        private const val PIXELS_POR_METRO = 350f

        /**
         * Intended slider range for the distance.
         */
        const val DISTANCIA_MIN = 0.2f
        const val DISTANCIA_MAX = 3.0f
        const val DISTANCIA_DEFAULT = 1.0f
    }
}
