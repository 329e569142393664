/*
 * Renders a remote-mouse control screen from the view model's UI state and sends every user action
 * back to that view model. State flows one way: uiState is collected as Compose state, and each
 * new value recomposes the screen. Button and slider callbacks call view model methods, and their
 * effects show up only through the next emitted state. Arranging the content with SpaceBetween
 * keeps the status and distance controls at the top and the two large click buttons at the bottom.
 */
package cl.renlanex.androidlab.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cl.renlanex.androidlab.mouse.MouseViewModel

/**
 * The default argument gets the view model from the nearest ViewModelStoreOwner, so the same
 * instance is reused across recompositions instead of being created each time.
 */
@Composable
fun MouseScreen(viewModel: MouseViewModel = viewModel()) {
    // Every emission of uiState triggers a recomposition, so ui is always the latest snapshot read
    // by the texts and callbacks below.
    val ui by viewModel.uiState.collectAsState()

    // The Scaffold's insets are applied first, and the fixed 24dp margin is added inside them.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            /* ---------------- PARTE SUPERIOR ---------------- */
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (ui.connected)
                        "Conectado a ${ui.serverUrl}"
                    else
                        "Desconectado",
                    style = MaterialTheme.typography.titleMedium
                )

                Spacer(Modifier.height(16.dp))

                // One button toggles the connection, choosing connect or disconnect from the ui
                // snapshot of the last composition.
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        if (ui.connected) viewModel.disconnect() else viewModel.connect()
                    }
                ) {
                    Text(if (ui.connected) "Desconectar" else "Conectar")
                }

                Spacer(Modifier.height(8.dp))

                Text(
                    text = "Inclina el teléfono para mover el cursor (usa el giroscopio).",
                    style = MaterialTheme.typography.bodySmall
                )

                Spacer(Modifier.height(24.dp))

                // The %.1f pattern shows one decimal place, so 1.5 renders as "1.5" and 3.0 as
                // "3.0". It uses the default locale, so the separator may be a comma.
                Text(
                    text = "Distancia a la pantalla: %.1f m".format(ui.distanciaMetros),
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = "Más lejos = el cursor viaja más rápido por el mismo giro (como apuntar con un puntero láser).",
                    style = MaterialTheme.typography.bodySmall
                )
                // With steps set to 0 the slider is continuous and calls setDistancia on every
                // drag change. The thumb moves only once the view model emits the new distance
                // back through uiState.
                Slider(
                    value = ui.distanciaMetros,
                    onValueChange = { viewModel.setDistancia(it) },
                    valueRange = MouseViewModel.DISTANCIA_MIN..MouseViewModel.DISTANCIA_MAX,
                    steps = 0,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            /* ---------------- PARTE INFERIOR ---------------- */
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {

                // The click buttons call the view model directly and do not check ui.connected
                // here.
                Button(
                    onClick = { viewModel.clickLeft() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(96.dp)
                ) {
                    Text(
                        text = "Click\nIzquierdo",
                        style = MaterialTheme.typography.titleLarge
                    )
                }

                Button(
                    onClick = { viewModel.clickRight() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(96.dp)
                ) {
                    Text(
                        text = "Click\nDerecho",
                        style = MaterialTheme.typography.titleLarge
                    )
                }
            }
        }
    }
}
