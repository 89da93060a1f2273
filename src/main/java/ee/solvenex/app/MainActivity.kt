package ee.solvenex.app

import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale

class MainActivity : ComponentActivity() {
    private val model: SolveNexViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The navigation bar rgb(16, 20, 22) equals the theme background 0xFF101416.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.rgb(16, 20, 22)),
        )
        setContent {
            val state by model.state.collectAsStateWithLifecycle()
            val eyeFeedback by model.eyeFeedback.collectAsStateWithLifecycle()
            // Keep the screen on while a test is running.
            DisposableEffect(state.busy) {
                if (state.busy) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // The effect restarts whenever busy changes. Disposing the old effect clears the
                // flag first, so the screen stays on only while busy is true, and is released when
                // the activity's content leaves composition.
                onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }
            val appPreferences = remember {
                getSharedPreferences("steady_hand_ui", MODE_PRIVATE)
            }
            var languageTag by remember {
                // Only "en" or "et" is accepted. A missing or any other stored value falls back to
                // "en".
                mutableStateOf(appPreferences.getString("language", "en")?.takeIf { it == "en" || it == "et" } ?: "en")
            }
            val baseConfig = LocalConfiguration.current
            // Context whose resources use the language chosen in the app.
            val localizedContext = remember(languageTag, baseConfig) {
                // This works on a copy so the activity's own configuration is left unchanged.
                // Because the copy is keyed on baseConfig, rotation and other system changes are
                // carried over.
                val config = Configuration(baseConfig)
                config.setLocale(Locale.forLanguageTag(languageTag))
                createConfigurationContext(config)
            }
            // Both locals are replaced so resource lookups inside the screen use the chosen
            // language and recompose when it changes.
            CompositionLocalProvider(
                LocalContext provides localizedContext,
                LocalConfiguration provides localizedContext.resources.configuration,
            ) {
                MaterialTheme(
                    colorScheme = darkColorScheme(
                        primary = Color(0xFFA8E6CF),
                        onPrimary = Color(0xFF12372B),
                        background = Color(0xFF101416),
                        onBackground = Color(0xFFF0F4F1),
                        surface = Color(0xFF101416),
                        onSurface = Color(0xFFF0F4F1),
                        onSurfaceVariant = Color(0xFFCDD3CF),
                    ),
                ) {
                    SolveNexScreen(
                        state = state,
                        eyeFeedback = eyeFeedback,
                        gyroscopeAvailable = model.hasGyroscope,
                        linearAccelerationAvailable = model.hasLinearAcceleration,
                        onStart = model::start,
                        onNameChange = model::setPlayerName,
                        onTerminate = model::tryAgain,
                        onNextPlayer = model::nextPlayer,
                        onDuration = model::setDuration,
                        onTheme = model::setTheme,
                        onMode = model::setMode,
                        onDynamicBackgroundChange = model::setDynamicBackground,
                        languageTag = languageTag,
                        onLanguageChange = {
                            appPreferences.edit().putString("language", it).apply()
                            languageTag = it
                        },
                    )
                }
            }
        }
    }

    override fun onPause() {
        // A running test is cancelled whenever the activity leaves the foreground, before the
        // superclass pause.
        model.cancel()
        model.pauseEyeFeedback()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        val rotation = windowManager.defaultDisplay.rotation
        model.resumeEyeFeedback(rotation)
    }
}
