/*
 * Launches MainActivity under Robolectric and walks the tab bar. The Mouse tab is shown first with
 * its disconnected state, the camera tab shows its permission prompt and stopped status, and going
 * back to Mouse finds it still disconnected.
 */
package cl.renlanex.androidlab

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app: MainActivity launched under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheMouseTabAndSwitchesTabs() {
        rule.onNodeWithText("Mouse").assertExists()
        rule.onNodeWithText("🔄").assertExists()
        rule.onNodeWithText("v0.5.4").assertExists()
        rule.onNodeWithText("Desconectado").assertExists()
        rule.onNodeWithText("Conectar").assertExists()

        rule.onNodeWithText("Cámara").performClick()
        // No camera permission is granted in this test, so the camera tab shows its prompt instead
        // of streaming.
        rule.onNodeWithText("Se necesita permiso de cámara").assertExists()
        rule.onNodeWithText("Detenido").assertExists()

        rule.onNodeWithText("Mouse").performClick()
        rule.onNodeWithText("Desconectado").assertExists()
    }
}
