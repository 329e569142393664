/*
 * Composes a camera streaming screen: a black preview area that shows either a CameraX PreviewView
 * or a permission message, with status text and controls below it. UI state is collected from the
 * view model, so streaming, camera facing, IP and zoom changes all recompose the screen. The
 * preview's surface provider is passed to the view model when the view is created. Start, stop and
 * camera switching are delegated together with the current lifecycle owner.
 */
package cl.renlanex.androidlab.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import cl.renlanex.androidlab.camera.CameraStreamViewModel

@Composable
fun CameraStreamScreen(viewModel: CameraStreamViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The initial value comes from a one-time permission check; after that, only the launcher
    // callback below changes it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant flips the preview box to the AndroidView on the next recomposition, but streaming
    // does not start until the button is pressed again.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted -> hasCameraPermission = granted }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Vista previa con pinch-to-zoom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            if (hasCameraPermission) {
                AndroidView(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(uiState.streaming) {
                            // Zoom is the scale change since the previous event, so multiplying by
                            // the current ratio accumulates it: at 2.0x, a pinch step of 1.1
                            // requests 2.2x.
                            detectTransformGestures { _, _, zoom, _ ->
                                if (uiState.streaming) {
                                    viewModel.setZoomRatio(uiState.zoomRatio * zoom)
                                }
                            }
                        },
                    factory = { ctx ->
                        PreviewView(ctx).apply {
                            // Fills the box while keeping the aspect ratio, cropping whatever
                            // overflows the edges.
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                            // The factory runs only when the view is created, so the view model
                            // receives this surface provider once per PreviewView instance, not on
                            // every recomposition.
                            viewModel.setSurfaceProvider(surfaceProvider)
                        }
                    },
                )
            } else {
                // Shown instead of the preview until permission is granted.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "Se necesita permiso de cámara",
                        color = Color.White,
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The stream URL is built from the device's local IP and the view model's fixed port,
            // and it is shown only while streaming.
            Text(
                text = if (uiState.streaming) {
                    "Transmitiendo (${if (uiState.usingFrontCamera) "frontal" else "trasera"}) — http://${uiState.localIp}:${CameraStreamViewModel.PORT}/stream"
                } else {
                    "Detenido"
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // %.1f rounds to one decimal and uses the default locale, so 2.25 shows as 2.3, or as
            // 2,3 under a Spanish locale.
            Text(
                text = "Zoom: %.1fx (pellizca la vista previa)".format(uiState.zoomRatio),
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = {
                    if (!hasCameraPermission) {
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    } else if (uiState.streaming) {
                        viewModel.stopStreaming()
                    } else {
                        viewModel.startStreaming(lifecycleOwner)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = if (uiState.streaming) "Detener transmisión" else "Iniciar transmisión")
            }
            // Enabled only with permission, and it can be pressed whether or not streaming is
            // active.
            Button(
                onClick = { viewModel.switchCamera(lifecycleOwner) },
                modifier = Modifier.fillMaxWidth(),
                enabled = hasCameraPermission,
            ) {
                // The label names the camera it will switch to, not the one in use.
                Text(text = if (uiState.usingFrontCamera) "Cambiar a trasera" else "Cambiar a frontal")
            }
        }
    }
}
