/*
 * Runs a timed steadiness test on one Compose screen, with all test logic held by
 * SolveNexViewModel. The activity collects the model's test state and eye feedback flows and
 * passes them, along with method references for every user action, into the stateless
 * SolveNexScreen. SolveNexScreen picks one of four layouts in a fixed order: preparing, running,
 * result, or idle setup. The language choice and the tuning toggle are both stored in the
 * "steady_hand_ui" shared preferences. The chosen language takes effect by replacing LocalContext
 * and LocalConfiguration with a context built for that locale. onPause stops the test and eye
 * feedback, and onResume starts eye feedback again with the current display rotation.
 */
package ee.solvenex.app

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ee.solvenex.app.game.FollowConfig
import ee.solvenex.app.game.GameMode
import ee.solvenex.app.measurement.EyeFeedback
import ee.solvenex.app.scores.ScoreHistory
import ee.solvenex.app.ui.CountdownOverlay
import ee.solvenex.app.ui.DebugTitle
import ee.solvenex.app.ui.DurationSelector
import ee.solvenex.app.ui.DynamicBackgroundSetting
import ee.solvenex.app.ui.EyePolish
import ee.solvenex.app.ui.EyeTheme
import ee.solvenex.app.ui.EyeThemeSelector
import ee.solvenex.app.ui.EyesIndicator
import ee.solvenex.app.ui.FollowTarget
import ee.solvenex.app.ui.GameModeSelector
import ee.solvenex.app.ui.LanguageSelector
import ee.solvenex.app.ui.ModeInstructionCard
import ee.solvenex.app.ui.ResultReaction
import ee.solvenex.app.ui.ScoreLists
import ee.solvenex.app.ui.TensionBackground
import ee.solvenex.app.ui.label
import ee.solvenex.app.ui.localizedMessage
import java.util.Locale
import kotlin.math.max

/**
 * Hosts the screen and ties sensor feedback to the activity lifecycle, so that eye feedback only
 * runs between onResume and onPause.
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels delegate keeps the same model across configuration changes such as rotation,
     * so a recreated activity collects the same state.
     */
    private val model: SolveNexViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws behind the system bars. The Column further down applies safeDrawingPadding so its
        // content stays clear of them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.rgb(16, 20, 22)),
        )
        setContent {
            // collectAsStateWithLifecycle only collects while the activity is at least started, so
            // nothing recomposes from either flow while it is in the background.
            val state by model.state.collectAsStateWithLifecycle()
            val eyeFeedback by model.eyeFeedback.collectAsStateWithLifecycle()
            // Keep the screen on while a test is running.
            DisposableEffect(state.busy) {
                if (state.busy) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // onDispose runs whenever state.busy changes and when this composition leaves.
                // When busy goes from true to false, the flag is cleared. When busy goes from
                // false to true, the old effect's clear does nothing and the new effect adds the
                // flag.
                onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }
            // Remembered so the preferences lookup happens once per composition. SolveNexScreen
            // opens the same file name to store the tuning toggle.
            val appPreferences = remember {
                getSharedPreferences("steady_hand_ui", MODE_PRIVATE)
            }
            var languageTag by remember {
                // Only "en" and "et" are accepted. A missing value, or any other stored string,
                // falls back to "en".
                mutableStateOf(appPreferences.getString("language", "en")?.takeIf { it == "en" || it == "et" } ?: "en")
            }
            val baseConfig = LocalConfiguration.current
            // Context whose resources use the language chosen in the app.
            val localizedContext = remember(languageTag, baseConfig) {
                val config = Configuration(baseConfig)
                config.setLocale(Locale.forLanguageTag(languageTag))
                createConfigurationContext(config)
            }
            // stringResource and the locale read in SolveNexScreen both come from these locals, so
            // every string and number format below follows the app's language rather than the
            // system's.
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
                    // Passes each action as a function reference to the model. selectLanguage
                    // saves the tag first and then updates languageTag, which rebuilds
                    // localizedContext and recomposes the screen in the new language.
                    SolveNexScreen(
                        state = state,
                        eyes = eyeFeedback,
                        hasGyro = model.hasGyroscope,
                        hasLinear = model.hasLinearAcceleration,
                        start = model::start,
                        setPlayerName = model::setPlayerName,
                        tryAgain = model::tryAgain,
                        nextPlayer = model::nextPlayer,
                        selectDuration = model::setDuration,
                        selectTheme = model::setTheme,
                        selectMode = model::setMode,
                        setDynamicBackground = model::setDynamicBackground,
                        language = languageTag,
                        selectLanguage = {
                            appPreferences.edit().putString("language", it).apply()
                            languageTag = it
                        },
                    )
                }
            }
        }
    }

    /**
     * Calls cancel and pauseEyeFeedback on the model before super.onPause(), so leaving the app
     * always ends a running test and pauses eye feedback.
     */
    override fun onPause() {
        model.cancel()
        model.pauseEyeFeedback()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // defaultDisplay is deprecated, hence the suppression. The rotation is read again on every
        // resume, so a rotation that happened while the app was paused is picked up.
        @Suppress("DEPRECATION")
        val rotation = windowManager.defaultDisplay.rotation
        model.resumeEyeFeedback(rotation)
    }
}


/**
 * Boolean key stored in the same "steady_hand_ui" preferences file that the activity uses for the
 * language.
 */
private const val SHOW_TUNING_KEY = "show_tuning"

/**
 * Stateless apart from the tuning toggle and the scroll position. Everything else comes from state
 * and eyes, and every change goes back through the callbacks. The layouts for the four phases are
 * mutually exclusive; the best score line, the message and the tuning text show in every phase.
 */
@Composable
private fun SolveNexScreen(
    state: TestState,
    eyes: EyeFeedback,
    hasGyro: Boolean,
    hasLinear: Boolean,
    start: () -> Unit,
    setPlayerName: (String) -> Unit,
    tryAgain: () -> Unit,
    nextPlayer: () -> Unit,
    selectDuration: (Int) -> Unit,
    selectTheme: (EyeTheme) -> Unit,
    selectMode: (GameMode) -> Unit,
    setDynamicBackground: (Boolean) -> Unit,
    language: String,
    selectLanguage: (String) -> Unit
) {
    val context = LocalContext.current
    val locale = LocalConfiguration.current.locales[0]
    val focusManager = LocalFocusManager.current
    // Resolved here because stringResource is composable and cannot be called from inside the
    // toggle lambda.
    val debugOnText = stringResource(R.string.debug_on)
    val debugOffText = stringResource(R.string.debug_off)
    // context is the localized context, so this is recreated after a language switch but still
    // opens the same preferences file.
    val prefs = remember(context) { context.getSharedPreferences("steady_hand_ui", Context.MODE_PRIVATE) }
    // Whether the tuning diagnostics are shown is persisted across launches.
    var showTuning by remember { mutableStateOf(prefs.getBoolean(SHOW_TUNING_KEY, false)) }
    // Keyed on both toast texts so the toast uses the current language after a switch. showTuning
    // is state read when the lambda runs, so it does not need to be a key.
    val toggleTuning = remember(prefs, context, debugOnText, debugOffText) {
        {
            showTuning = !showTuning
            // apply() writes in the background, so the toggle never blocks the UI thread.
            prefs.edit().putBoolean(SHOW_TUNING_KEY, showTuning).apply()
            val message = if (showTuning) debugOnText else debugOffText
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
    val scrollState = rememberScrollState()
    // Scroll back to the top whenever the busy state or the score changes; live sensor
    // values are not keys, so they never reset the scroll position.
    LaunchedEffect(state.busy, state.score) {
        // Runs as a coroutine that restarts whenever either key changes, so for example the start
        // of a test and the arrival of a score each return the view to the top.
        scrollState.scrollTo(0)
    }
    // The branches are tested in order, so preparing takes priority over showGo, and showGo over
    // running. Worked example while preparing: countdown 3 gives 1.05, 2 gives 1.075, 1 gives
    // 1.10. The "go" moment then jumps to 1.12.
    val pupilScale = when {
        state.preparing -> 1.05f + (3 - state.countdown) * 0.025f
        state.showGo -> 1.12f
        state.running -> EyePolish.endScale(state.remainingMs)
        else -> 1f
    }
    // Null until a score exists; the thresholds are inclusive. For example, 85 gives 0, 65 gives
    // 0.18, 45 gives 0.45 and 10 gives 0.95, so a lower score shows more stress.
    val finalScoreStress = state.score?.let { score ->
        when {
            score >= 80 -> 0f
            score >= 60 -> 0.18f
            score >= 30 -> 0.45f
            else -> 0.95f
        }
    }
    val isFollowRound = state.running && state.mode == GameMode.FOLLOW

    // In follow rounds the target's stress leads, but never drops below the live stress
    // or the scaled tremor level.
    val liveVisualStress = if (isFollowRound) {
        // Worked example: follow stress 0.3, live stress 0.2 and tremor 0.5 give max(0.3, max(0.2,
        // 0.4)) = 0.4, so the scaled tremor wins here.
        max(state.follow.stress, max(eyes.stress, eyes.tremorLevel * 0.8f))
    } else {
        EyePolish.displayStress(eyes.visualStress, eyes.stress, eyes.tremorLevel)
    }
    // On the result screen the tilt is set to zero, so the eyes stop following the phone while the
    // score is shown.
    val displayTiltX = if (state.score == null) eyes.tiltX else 0f
    val displayTiltY = if (state.score == null) eyes.tiltY else 0f

    // Stacks the animated background under the transparent surface, so the background fills the
    // whole window, including behind the system bars.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Only follow rounds pass a direction; in every other case it is null.
        TensionBackground(
            enabled = state.dynamicBackground,
            running = state.running,
            stress = liveVisualStress,
            movement = state.movement,
            remainingMs = state.remainingMs,
            direction = if (isFollowRound) state.follow.direction else null
        )
        // Transparent so TensionBackground stays visible; the surface only supplies onSurface as
        // the default content colour.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onSurface
        ) {
            // Modifier order matters here. The insets and keyboard padding are applied outside
            // verticalScroll, so they stay fixed, while the 12/20 dp padding comes after it and
            // scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    // Keep the content above the on-screen keyboard.
                    .imePadding()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 12.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Receives the tuning toggle, so the tuning diagnostics are switched from the
                // title.
                DebugTitle(toggleDebug = toggleTuning)
                // The instruction card is only visible while preparing.
                ModeInstructionCard(mode = state.mode, visible = state.preparing)

                // When a score exists, the stress comes from finalScoreStress and the tremor is
                // zero, so the eyes reflect the result instead of live motion. alert is true
                // during the countdown, at "go", and in the last 3 000 ms of a run.
                EyesIndicator(
                    tiltX = displayTiltX,
                    tiltY = displayTiltY,
                    stress = finalScoreStress ?: liveVisualStress,
                    modifier = Modifier.widthIn(max = 492.dp).fillMaxWidth(),
                    tremorLevel = if (state.score == null) eyes.tremorLevel else 0f,
                    tiltStress = finalScoreStress ?: liveVisualStress,
                    twitchX = eyes.twitchX,
                    twitchY = eyes.twitchY,
                    theme = state.theme,
                    gameScale = pupilScale,
                    resultScore = state.score,
                    suppressBlink = state.showGo,
                    alert = state.preparing || state.showGo || (
                        state.running && state.remainingMs <= 3_000L
                    )
                )

                // The theme cannot be changed while a test is busy.
                if (!state.busy) {
                    EyeThemeSelector(selected = state.theme, select = selectTheme)
                }

                // A busy test shows either the countdown or the run. Otherwise a non-null score
                // picks the result view, and with no score the setup form is shown.
                if (state.preparing) {
                    CountdownOverlay(countdown = state.countdown)
                    Text(
                        text = stringResource(R.string.get_ready, state.durationSeconds),
                        style = MaterialTheme.typography.labelLarge
                    )
                } else if (state.running) {
                    Text(
                        text = "${state.mode.label()} · ${state.playerName}",
                        style = MaterialTheme.typography.titleMedium
                    )
                    if (isFollowRound) {
                        FollowTarget(
                            feedback = state.follow
                        )
                        if (state.showGo) {
                            CountdownOverlay(countdown = 0, showGo = true)
                        } else {
                            // Formatting with the app locale changes the decimal separator. For
                            // example, 4 500 ms shows as "4.5" in English and "4,5" in Estonian.
                            Text(
                                text = stringResource(
                                    R.string.timer_follow,
                                    "%.1f".format(locale, state.remainingMs / 1000.0)
                                ),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.headlineSmall
                            )
                        }
                    } else {
                        // The heightIn minimum keeps the timer ring tall enough while the text
                        // inside it changes between the countdown and the "go" overlay.
                        Box(
                            modifier = Modifier
                                .widthIn(max = 260.dp)
                                .fillMaxWidth()
                                .heightIn(min = 176.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The ring empties as time passes. For example, 7 500 ms left of a 10
                            // s test gives 7500 / 10000 = 0.75. It switches to the warning colour
                            // at 3 000 ms or less.
                            CircularProgressIndicator(
                                progress = { state.remainingMs / (state.durationSeconds * 1_000f) },
                                modifier = Modifier.matchParentSize(),
                                strokeWidth = 6.dp,
                                color = if (state.remainingMs <= 3_000L) Color(0xFFFFA78B) else MaterialTheme.colorScheme.primary,
                                trackColor = MaterialTheme.colorScheme.surfaceVariant
                            )
                            Column(
                                modifier = Modifier.padding(20.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                if (state.showGo) {
                                    CountdownOverlay(countdown = 0, showGo = true)
                                } else {
                                    // Shows the same one-decimal seconds as the follow timer, in
                                    // bold during the last 3 000 ms.
                                    Text(
                                        text = "%.1f".format(locale, state.remainingMs / 1000.0),
                                        fontSize = 56.sp,
                                        fontWeight = if (state.remainingMs <= 3_000L) FontWeight.Bold else FontWeight.Light,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )
                                }
                                Text(
                                    text = stringResource(R.string.seconds_left),
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        }
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Shows the current movement value from state with three decimals.
                            Text(
                                text = "%.3f".format(locale, state.movement),
                                fontSize = 32.sp
                            )
                            Text(
                                text = stringResource(R.string.live_movement),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                } else if (state.score != null) {
                    // Result view: a score exists and no test is busy.
                    ResultReaction(score = state.score)
                    Surface(
                        modifier = Modifier
                            .widthIn(max = 240.dp)
                            .fillMaxWidth()
                            .heightIn(min = 208.dp),
                        shape = CircleShape,
                        border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(R.string.your_score),
                                style = MaterialTheme.typography.labelLarge
                            )
                            Text(
                                text = state.score.toString(),
                                fontSize = 72.sp,
                                fontWeight = FontWeight.Light,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Text(
                                text = state.mode.label(),
                                style = MaterialTheme.typography.labelLarge
                            )
                            Text(
                                text = state.resultPlayerName,
                                style = MaterialTheme.typography.titleMedium,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    // The streak label depends on the mode. The value is milliseconds shown as
                    // seconds, so 12 345 ms reads "12.3".
                    val streakRes = if (state.mode == GameMode.FOLLOW) R.string.target_streak else R.string.steady_streak
                    Text(
                        text = stringResource(
                            streakRes,
                            "%.1f".format(locale, state.longestStreakMs / 1000.0)
                        ),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Shown only when the state reports an improvement on the personal best.
                    state.personalBestImprovement?.let { points ->
                        Text(
                            text = stringResource(R.string.personal_improvement, points),
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // Name entry for the next test. The Done key clears focus, which closes the
                    // keyboard without starting the test.
                    OutlinedTextField(
                        value = state.playerName,
                        onValueChange = setPlayerName,
                        modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth(),
                        label = ComposableSingletonsMainActivity.playerNameLabel,
                        placeholder = ComposableSingletonsMainActivity.playerNamePlaceholder,
                        singleLine = true,
                        supportingText = ComposableSingletonsMainActivity.nameHint,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() })
                    )

                    // Language, mode, duration and background settings can only be changed from
                    // the idle setup view.
                    LanguageSelector(selected = language, onSelect = selectLanguage)

                    GameModeSelector(selected = state.mode, select = selectMode)

                    DurationSelector(
                        selected = state.durationSeconds,
                        select = selectDuration
                    )
                    DynamicBackgroundSetting(
                        enabled = state.dynamicBackground,
                        onChange = setDynamicBackground
                    )

                    // Remembered so the click lambda is recreated only when focusManager or start
                    // changes. Clearing focus before start() closes the keyboard first. The button
                    // stays disabled on devices without a gyroscope.
                    Button(
                        onClick = remember(focusManager, start) {
                            {
                                focusManager.clearFocus()
                                start()
                            }
                        },
                        modifier = Modifier.size(208.dp),
                        enabled = hasGyro,
                        shape = CircleShape,
                        content = ComposableSingletonsMainActivity.startButtonText
                    )
                }

                // Shown in every phase. With no best score it falls back to a dash.
                Text(
                    text = stringResource(
                        R.string.best,
                        state.best?.let { "${it.playerName} — ${it.score}" } ?: "—"
                    ),
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center
                )

                // The message is localized with localizedMessage before display.
                state.message?.let {
                    Text(
                        text = localizedMessage(it),
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center
                    )
                }

                if (showTuning) {
                    // During a run the test's own movement values are shown; otherwise the live
                    // eye feedback values are used.
                    val rawMovement = if (state.running) state.rawMovement else eyes.rawMovement
                    val effectiveMovement = if (state.running) state.movement else eyes.effectiveMovement
                    Text(
                        // Reports both the gyroscope and the acceleration noise baselines.
                        text = stringResource(
                            R.string.tuning,
                            rawMovement,
                            effectiveMovement,
                            eyes.tiltMagnitude,
                            eyes.tremorLevel,
                            eyes.stress,
                            eyes.visualStress,
                            state.noiseFloor.gyro,
                            state.noiseFloor.acceleration
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Also shown outside a run when the mode is FOLLOW, using whatever follow state
                // was last recorded.
                if (showTuning && state.mode == GameMode.FOLLOW) {
                    val direction = state.follow.direction.label()
                    val success = stringResource(if (state.follow.success) R.string.yes else R.string.no)
                    Text(
                        text = stringResource(
                            R.string.follow_debug,
                            direction,
                            FollowConfig.FOLLOW_TARGET_DEGREES,
                            state.follow.actual.x,
                            state.follow.actual.y,
                            state.follow.error,
                            success
                        ),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // The score lists and result buttons stay hidden while a test is busy.
                if (!state.busy) {
                    // null means there is no result, so the line is hidden. With a result but no
                    // saved best for this mode and player, it shows "—". Players are matched by
                    // ScoreHistory.identity on both names, not by the raw strings.
                    val selectedPlayerBestScore = if (state.score != null) {
                        state.personalBests
                            .firstOrNull {
                                it.mode == state.mode &&
                                    ScoreHistory.identity(it.playerName) ==
                                    ScoreHistory.identity(state.resultPlayerName)
                            }
                            ?.score
                            ?.toString()
                            ?: "—"
                    } else {
                        null
                    }
                    if (selectedPlayerBestScore != null) {
                        Text(
                            text = stringResource(
                                R.string.personal_best,
                                state.mode.label(),
                                selectedPlayerBestScore
                            ),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    ScoreLists(
                        history = state.history,
                        personalBests = state.personalBests,
                        mode = state.mode
                    )

                    // Try again and next player are only offered after a result. Each calls the
                    // matching callback.
                    if (state.score != null) {
                        Button(onClick = tryAgain, modifier = Modifier.heightIn(min = 56.dp), content = ComposableSingletonsMainActivity.tryAgainButtonText)
                        OutlinedButton(onClick = nextPlayer, modifier = Modifier.heightIn(min = 56.dp), content = ComposableSingletonsMainActivity.nextPlayerButtonText)
                    }
                }

                // Tuning mode also reports the sensors: one message when linear acceleration is
                // available alongside the gyroscope, and another for the gyroscope alone.
                if (showTuning) {
                    Text(
                        text = stringResource(
                            if (hasLinear) R.string.sensors_both else R.string.sensors_gyro
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
