/*
 * Hosts the app's Compose UI and ties it to an update checker. The activity creates one
 * UpdateChecker and starts it on its lifecycleScope before setting the content. AppNavHost
 * collects two of the checker's flows as Compose state to show an update banner and a short-lived
 * manual-check message. Tabs and a NavHost share the route strings "mouse" and "camera", and the
 * current route read from the back stack decides which tab is highlighted.
 */
package cl.renlanex.androidlab

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import cl.renlanex.androidlab.ui.CameraStreamScreen
import cl.renlanex.androidlab.ui.MouseScreen
import cl.renlanex.androidlab.update.UpdateChecker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The checker is started before setContent, so its work runs in lifecycleScope, which is
        // cancelled when the activity is destroyed.
        val updateChecker = UpdateChecker(this)
        updateChecker.start(lifecycleScope)
        setContent {
            MaterialTheme {
                // The same lifecycleScope is passed down so manual checks triggered from the UI
                // also run in the activity's scope.
                AppNavHost(updateChecker, lifecycleScope)
            }
        }
    }
}

@Composable
fun AppNavHost(
    updateChecker: UpdateChecker,
    scope: CoroutineScope,
    navController: NavHostController = rememberNavController(),
) {
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Falls back to "mouse" while no back stack entry exists yet, which matches the NavHost's
    // startDestination.
    val currentRoute = navBackStackEntry?.destination?.route ?: "mouse"

    // Both flows are collected as state, so any new value from the checker recomposes the banner
    // and message rows.
    val updateInfo    by updateChecker.updateAvailable.collectAsState()
    val checkMessage  by updateChecker.lastManualCheckMessage.collectAsState()

    // Oculta el mensaje del chequeo manual después de 3 segundos
    LaunchedEffect(checkMessage) {
        // The effect is keyed on the message, so a new message cancels the pending delay and
        // restarts the full 3 seconds. Clearing it to null restarts the effect too, but then it
        // does nothing.
        if (checkMessage != null) {
            delay(3_000)
            updateChecker.clearManualCheckMessage()
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {

        // Banner persistente cuando hay actualización disponible
        updateInfo?.let { info ->
            Row(modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF2D6CDF))
                .clickable { updateChecker.installUpdate() }
                .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top) {
                // The whole banner row is clickable and calls installUpdate. The row is rendered
                // only while updateAvailable holds a non-null value.
                Text("Actualización disponible (v${info.versionName}) — toca para instalar", color = Color.White)
            }
        }

        // Resultado del chequeo manual — oculta solo en 3s
        checkMessage?.let { msg ->
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top) {
                Text(msg, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Tabs + botón revisar alineados a la izquierda
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any route other than "camera" maps to index 0, so the Mouse tab is highlighted for
            // the fallback route as well.
            TabRow(
                selectedTabIndex = if (currentRoute == "camera") 1 else 0,
                modifier = Modifier.weight(1f)
            ) {
                Tab(
                    selected = currentRoute == "mouse",
                    onClick = { navController.navigate("mouse") },
                    text = { Text("Mouse") }
                )
                Tab(
                    selected = currentRoute == "camera",
                    onClick = { navController.navigate("camera") },
                    text = { Text("Cámara") }
                )
            }
            // Gives no feedback of its own. The result appears through lastManualCheckMessage,
            // which the effect above hides again after 3 seconds.
            TextButton(onClick = { updateChecker.checkNow(scope) }) {
                Text("🔄")
            }
        }
        // Versión actual alineada a la derecha
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top) {
            // currentVersionName is read directly rather than collected, so this label updates
            // only when AppNavHost recomposes for some other reason.
            Text("v${updateChecker.currentVersionName}", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
        }

        // These route strings must match the ones the tabs navigate to and compare against
        // currentRoute. Otherwise no tab shows as selected.
        NavHost(navController, startDestination = "mouse") {
            composable("mouse") {
                MouseScreen()
            }
            composable("camera") {
                CameraStreamScreen()
            }
        }
    }
}
