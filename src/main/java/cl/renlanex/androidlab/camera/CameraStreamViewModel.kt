/*
 * Streams the camera over the network. startStreaming opens the MJPEG server, announces the port
 * over NSD, publishes streaming=true with the device's IPv4, and then binds CameraX so that each
 * analysed frame is compressed to JPEG and handed to the server's send. The UiState flow is the
 * shared state: the screen reads it, and the binding listener checks it again once the provider is
 * ready. switchCamera and setZoomRatio act on the bound camera. stopStreaming tears down the
 * camera, the server and the advertisement. onCleared also ends the analysis thread.
 */
package cl.renlanex.androidlab.camera

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.Executors

/**
 * Transmite la cámara como MJPEG en http://<ip>:8096/stream y anuncia el servicio por NSD.
 */
class CameraStreamViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Immutable snapshot that is always replaced through copy, so fields a change does not touch
     * keep their values. zoomRatio holds the ratio actually applied after clamping, not the one
     * requested.
     */
    data class UiState(
        val streaming: Boolean = false,
        val usingFrontCamera: Boolean = false,
        val localIp: String? = null,
        val zoomRatio: Float = 1f,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState

    /**
     * Internal, so code in the same module, such as the screen tests, can push frames through send
     * without a camera.
     */
    internal val server = MjpegServer(PORT)
    private val nsdAdvertiser = NsdAdvertiser(application)
    /**
     * A single thread runs the analyzer, so frames are encoded and sent one at a time and in
     * order. stopStreaming keeps it alive so that streaming can start again, and only onCleared
     * shuts it down.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    /**
     * Read only when bindCamera's listener runs, so a provider set later takes effect on the next
     * bind.
     */
    private var surfaceProvider: Preview.SurfaceProvider? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Non-null only after a successful bind and cleared by stopStreaming; while it is null,
     * setZoomRatio does nothing.
     */
    private var camera: Camera? = null

    fun setSurfaceProvider(provider: Preview.SurfaceProvider) {
        surfaceProvider = provider
    }

    /**
     * The order matters. If the port cannot be opened, the method returns before NSD, state or
     * camera are touched, so streaming stays false. An NSD failure is only logged, and the stream
     * is still served without being announced.
     */
    fun startStreaming(owner: LifecycleOwner) {
        runCatching { server.start() }.onFailure {
            Log.e(TAG, "no se pudo abrir el puerto $PORT: ${it.message}")
            return
        }
        runCatching { nsdAdvertiser.start(PORT) }
            .onFailure { Log.e(TAG, "fallo al anunciar servicio: ${it.message}") }
        // Streaming must be true before bindCamera, because its listener returns early otherwise.
        _uiState.value = _uiState.value.copy(streaming = true, localIp = localIpv4())
        bindCamera(owner)
    }

    /**
     * Unbinding first stops the analyzer from feeding new frames, and server.stop then closes
     * every client. Setting streaming=false also makes a bind still waiting for the provider
     * return without opening the camera. localIp and zoomRatio are kept.
     */
    fun stopStreaming() {
        cameraProvider?.unbindAll()
        camera = null
        server.stop()
        nsdAdvertiser.stop()
        _uiState.value = _uiState.value.copy(streaming = false)
    }

    /**
     * The lens flag always flips. It rebinds only while streaming; otherwise the choice applies on
     * the next startStreaming.
     */
    fun switchCamera(owner: LifecycleOwner) {
        _uiState.value = _uiState.value.copy(usingFrontCamera = !_uiState.value.usingFrontCamera)
        if (_uiState.value.streaming) bindCamera(owner)
    }

    /**
     * With a zoom range of 1 to 4, a request of 5 applies and stores 4, and a request of 0.5
     * applies 1. The method returns early if no camera is bound or its zoom state has no value
     * yet.
     */
    fun setZoomRatio(ratio: Float) {
        val camera = camera ?: return
        val zoom = camera.cameraInfo.zoomState.value ?: return
        val applied = ratio.coerceIn(zoom.minZoomRatio, zoom.maxZoomRatio)
        camera.cameraControl.setZoomRatio(applied)
        _uiState.value = _uiState.value.copy(zoomRatio = applied)
    }

    /**
     * Asynchronous: the provider future completes later, and the listener runs on the main
     * executor. Each call builds fresh preview and analysis use cases.
     */
    private fun bindCamera(owner: LifecycleOwner) {
        val context = getApplication<Application>()
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // Detenido antes de que el proveedor estuviera listo: no hay nada que abrir.
            if (!_uiState.value.streaming) return@addListener
            // Any failure here is only logged; streaming stays true even if no camera was opened.
            runCatching {
                val provider = future.get().also { cameraProvider = it }
                val selector = if (_uiState.value.usingFrontCamera) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(surfaceProvider) }
                // Keep-only-latest drops frames that arrive while one is still being encoded, so
                // clients get the newest frame instead of a backlog. use closes each ImageProxy
                // after sending, which CameraX needs before it delivers the next frame.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                    .also { it.setAnalyzer(analysisExecutor) { image -> image.use { server.send(it.toJpeg()) } } }
                // Clears the previous binding so that switching lens replaces the use cases
                // instead of adding a second set.
                provider.unbindAll()
                camera = provider.bindToLifecycle(owner, selector, preview, analysis)
            }.onFailure { Log.e(TAG, "no se pudo abrir la cámara: ${it.message}") }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Compresses into a fresh in-memory buffer, so each frame yields its own byte array.
     */
    private fun ImageProxy.toJpeg(): ByteArray = ByteArrayOutputStream().also {
        toBitmap().compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
    }.toByteArray()

    /** IPv4 de este dispositivo en su red (la que muestra la pantalla). */
    private fun localIpv4(): String? = NetworkInterface.getNetworkInterfaces()?.asSequence().orEmpty()
        .flatMap { it.inetAddresses.asSequence() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        ?.hostAddress

    override fun onCleared() {
        stopStreaming()
        analysisExecutor.shutdown()
    }

    companion object {
        private const val TAG = "CameraStreamViewModel"
        /**
         * The same port is used for the server socket and the NSD registration.
         */
        const val PORT = 8096
        /**
         * Quality on Bitmap.compress's 0 to 100 scale.
         */
        private const val JPEG_QUALITY = 80
    }
}
