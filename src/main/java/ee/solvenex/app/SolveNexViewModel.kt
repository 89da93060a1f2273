/*
 * Holds the screen state for a timed motion test and drives it from setup through countdown,
 * measuring and a saved score. Settings and names are read from and written to ScoreRepository,
 * and each change is published as a new TestState copy through one StateFlow. start() runs a
 * coroutine that counts down, captures a reference orientation and then hands two callbacks to
 * MotionMeasurement: one for each tick and one for the final result. In FOLLOW mode a
 * FollowChallenge takes tilt readings from EyeFeedbackSensor and supplies the score. A separate
 * flow relays eye feedback between resumeEyeFeedback and pauseEyeFeedback.
 */
package ee.solvenex.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ee.solvenex.app.game.FollowChallenge
import ee.solvenex.app.game.FollowFeedback
import ee.solvenex.app.game.GameMode
import ee.solvenex.app.measurement.EyeFeedback
import ee.solvenex.app.measurement.EyeFeedbackSensor
import ee.solvenex.app.measurement.MeasurementConfig
import ee.solvenex.app.measurement.MotionMeasurement
import ee.solvenex.app.scores.ScoreEntry
import ee.solvenex.app.scores.ScoreHistory
import ee.solvenex.app.scores.ScoreRepository
import ee.solvenex.app.ui.EyeTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SolveNexViewModel(application: Application) : AndroidViewModel(application) {
    private val scores = ScoreRepository(application)
    private val measurement = MotionMeasurement(application)
    private val eyeSensor = EyeFeedbackSensor(application)
    /**
     * Holds the countdown-and-measure coroutine so that cancel, measurementError and onCleared can
     * stop it part-way through.
     */
    private var preparationJob: Job? = null
    private val mutableEyeFeedback = MutableStateFlow(EyeFeedback())
    val eyeFeedback: StateFlow<EyeFeedback> = mutableEyeFeedback.asStateFlow()

    /**
     * Sensor capability flags, read once from MotionMeasurement. Without a gyroscope, start() does
     * nothing and the initial message explains why.
     */
    val hasGyroscope = measurement.hasGyroscope
    val hasLinearAcceleration = measurement.hasLinearAcceleration

    /**
     * The initial state is restored from the repository, so the mode, duration, theme, name and
     * history survive a restart.
     */
    private val mutableState = MutableStateFlow(
        TestState(
            mode = scores.selectedMode,
            dynamicBackground = scores.dynamicBackground,
            durationSeconds = scores.durationSeconds,
            theme = scores.theme,
            best = scores.best,
            playerName = scores.lastName,
            history = scores.history,
            personalBests = scores.personalBests,
            message = if (hasGyroscope) null else
                "This device has no gyroscope. The test is unavailable.",
        ),
    )
    val state: StateFlow<TestState> = mutableState.asStateFlow()

    fun setPlayerName(value: String) {
        // Name edits are ignored while a test is busy. A name change during a run therefore can't
        // alter who the running score is recorded under.
        if (mutableState.value.busy) return
        val name = ScoreHistory.limitName(value)
        mutableState.update { it.copy(playerName = name) }
        scores.saveName(name)
    }

    fun tryAgain() = returnToReady(clearName = false)

    fun nextPlayer() = returnToReady(clearName = true)

    /**
     * Clears the last result and refills remainingMs from the current duration (30 s gives 30000
     * ms). It leaves mode and settings untouched.
     */
    private fun returnToReady(clearName: Boolean) {
        if (mutableState.value.busy) return
        eyeSensor.clearReference()
        // Clearing the name is persisted as well, so the next launch also starts with an empty
        // name.
        if (clearName) scores.saveName("")
        mutableState.update {
            it.copy(
                playerName = if (clearName) "" else it.playerName,
                resultPlayerName = "",
                remainingMs = it.durationSeconds * 1000L,
                longestStreakMs = 0L,
                personalBestImprovement = null,
                movement = 0.0,
                rawMovement = 0.0,
                score = null,
                message = null,
            )
        }
    }

    fun setMode(mode: GameMode) {
        // The mode is locked while a result is still shown as well as while busy. best is re-read
        // after the repository's selected mode is saved, and old FOLLOW feedback is dropped.
        if (mutableState.value.busy || mutableState.value.score != null) return
        scores.selectedMode = mode
        mutableState.update {
            it.copy(
                mode = mode,
                best = scores.best,
                follow = FollowFeedback(),
            )
        }
    }

    /**
     * Unlike the other setters, this one has no busy guard, so it takes effect even during a test.
     */
    fun setDynamicBackground(enabled: Boolean) {
        scores.saveDynamicBackground(enabled)
        mutableState.update { it.copy(dynamicBackground = enabled) }
    }

    fun setDuration(seconds: Int) {
        // Only durations listed in MeasurementConfig.DURATIONS_SECONDS are accepted. remainingMs
        // is synced so the idle display shows the new full time.
        if (mutableState.value.busy || seconds !in MeasurementConfig.DURATIONS_SECONDS) return
        scores.saveDuration(seconds)
        mutableState.update {
            it.copy(
                durationSeconds = seconds,
                remainingMs = seconds * 1000L,
            )
        }
    }

    fun setTheme(theme: EyeTheme) {
        if (mutableState.value.busy) return
        scores.saveTheme(theme)
        mutableState.update { it.copy(theme = theme) }
    }

    /**
     * Shared failure path. It is passed to measurement.prepare as the error callback and called
     * for FOLLOW orientation failures. It stops both the coroutine and the sensors but keeps the
     * current score field.
     */
    private fun measurementError(message: String) {
        preparationJob?.cancel()
        measurement.stop()
        mutableState.update {
            it.copy(
                running = false,
                preparing = false,
                showGo = false,
                message = message,
            )
        }
    }

    fun start() {
        val current = mutableState.value
        if (current.busy || !hasGyroscope) return
        // The name is normalised and saved before measuring. The captured playerName is the one
        // used for recording, whatever the field holds later.
        val playerName = ScoreHistory.playerName(current.playerName)
        scores.saveName(playerName)
        // Mode and duration are snapshotted here, so every callback below works with the values
        // the test started with.
        val selectedMode = current.mode
        val durationMs = current.durationSeconds * 1000L
        eyeSensor.clearReference()
        mutableState.update {
            it.copy(
                running = false,
                preparing = true,
                countdown = 3,
                showGo = false,
                longestStreakMs = 0L,
                personalBestImprovement = null,
                remainingMs = durationMs,
                movement = 0.0,
                rawMovement = 0.0,
                score = null,
                playerName = playerName,
                resultPlayerName = "",
                message = null,
            )
        }
        // If preparation fails, the countdown coroutine is never launched.
        if (!measurement.prepare(::measurementError)) return

        preparationJob = viewModelScope.launch {
            // Three-second countdown before the reference orientation is captured.
            val blindUntil = SystemClock.elapsedRealtime() + MeasurementConfig.PREPARATION_MS
            while (SystemClock.elapsedRealtime() < blindUntil) {
                // This rounds the remaining time up to whole seconds. With 2001 ms left, (2001 +
                // 999) / 1000 = 3. With 1 ms left it shows 1. The result is clamped to 1..3.
                val remaining = ((blindUntil - SystemClock.elapsedRealtime() + 999L) / 1000L)
                    .toInt()
                    .coerceIn(1, 3)
                mutableState.update { it.copy(countdown = remaining) }
                // Polls every 30 ms so the displayed number changes close to each second boundary.
                delay(30L)
            }
            // The reference is captured only after the countdown, so tilt is measured relative to
            // the pose held when measuring starts.
            val referenceStarted = eyeSensor.captureReference()
            // Only FOLLOW aborts without orientation. The other modes continue and later show a
            // movement-only message.
            if (selectedMode == GameMode.FOLLOW &&
                (!referenceStarted || eyeSensor.followTilt() == null)
            ) {
                measurementError("FOLLOW needs a working orientation sensor. Try STEADY or BALANCE.")
                return@launch
            }
            val follow = if (selectedMode == GameMode.FOLLOW) {
                FollowChallenge(durationMs)
            } else {
                null
            }
            if (follow != null) {
                // Shows the challenge's starting feedback at elapsed 0 with zero motion.
                // followTilt() was checked for null just above.
                mutableState.update {
                    it.copy(follow = follow.update(0L, eyeSensor.followTilt()!!, 0.0f))
                }
            }
            // In FOLLOW the measurement receives a constant 0.0 tilt, while orientation reaches
            // the challenge through followTilt() in the tick callback.
            val tiltProvider: () -> Double = if (selectedMode == GameMode.FOLLOW) {
                { 0.0 }
            } else {
                eyeSensor::relativeTiltDegrees
            }
            val measurementStarted = measurement.begin(
                durationMs,
                tiltProvider,
                { remainingMs: Long, motion: Double, rawMovement: Double ->
                    val followTilt = if (follow != null) eyeSensor.followTilt() else null
                    // If orientation readings disappear mid-run in FOLLOW, the test ends through
                    // measurementError rather than updating with stale data.
                    if (follow != null && followTilt == null) {
                        measurementError(
                            "Orientation readings stopped. Please try again.",
                        )
                    } else {
                        val feedback = if (follow != null && followTilt != null) {
                            // Elapsed time is derived from the remaining time. With a 30000 ms
                            // test and 12500 ms left, the challenge is updated at 17500 ms.
                            follow.update(
                                durationMs - remainingMs,
                                followTilt,
                                motion.toFloat(),
                            )
                        } else {
                            null
                        }
                        mutableState.update {
                            it.copy(
                                remainingMs = remainingMs,
                                movement = motion,
                                rawMovement = rawMovement,
                                follow = feedback ?: it.follow,
                            )
                        }
                    }
                },
                { result ->
                    val resultScore = follow?.score() ?: result.score
                    // The previous personal best is read before the new entry is recorded, so the
                    // improvement compares against the old value.
                    val previous = scores.personalBest(playerName, selectedMode)?.score
                    scores.record(
                        ScoreEntry(
                            playerName,
                            resultScore,
                            System.currentTimeMillis(),
                            selectedMode,
                        ),
                    )
                    mutableState.update {
                        it.copy(
                            running = false,
                            showGo = false,
                            longestStreakMs = follow?.longestStreakMs ?: result.longestStreakMs,
                            personalBestImprovement = previous
                                ?.let { value -> resultScore - value }
                                ?.takeIf { improvement -> improvement > 0 },
                            remainingMs = 0L,
                            score = resultScore,
                            best = scores.best,
                            resultPlayerName = playerName,
                            history = scores.history,
                            personalBests = scores.personalBests,
                        )
                    }
                },
            )
            if (!measurementStarted) return@launch
            // The switch from preparing to running happens only after begin succeeds. The noise
            // floor is read from the measurement at this point.
            mutableState.update {
                it.copy(
                    running = true,
                    preparing = false,
                    showGo = true,
                    noiseFloor = measurement.noiseFloor,
                    message = if (referenceStarted) {
                        null
                    } else {
                        "Orientation unavailable; measuring movement only."
                    },
                )
            }
            // The GO flag (showGo) stays up for the first 400 ms after measuring begins.
            delay(400L)
            mutableState.update {
                it.copy(showGo = false)
            }
        }
    }

    fun cancel() {
        // Does nothing when idle. Otherwise it stops both the coroutine and the measurement and
        // restores the full remaining time.
        if (!mutableState.value.busy) return
        preparationJob?.cancel()
        measurement.stop()
        mutableState.update {
            it.copy(
                running = false,
                preparing = false,
                showGo = false,
                remainingMs = it.durationSeconds * 1000L,
                movement = 0.0,
                score = null,
                message = "Test interrupted. Start again when you’re ready.",
            )
        }
    }

    fun resumeEyeFeedback(rotation: Int) {
        // Each eye-feedback reading from the sensor replaces the flow's value. rotation is passed
        // through to the sensor.
        eyeSensor.start(rotation) { mutableEyeFeedback.value = it }
    }

    fun pauseEyeFeedback() {
        eyeSensor.stop()
        // Resets to a default EyeFeedback so observers don't keep showing the last reading after
        // pausing.
        mutableEyeFeedback.value = EyeFeedback()
    }

    /**
     * Releases the coroutine and both sensor users when the ViewModel is destroyed.
     */
    override fun onCleared() {
        preparationJob?.cancel()
        measurement.stop()
        eyeSensor.stop()
    }
}
