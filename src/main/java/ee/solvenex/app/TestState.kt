/*
 * Holds one immutable snapshot of a test session's settings, live progress, results and score
 * lists, with defaults that describe an idle steady-mode test.
 */
package ee.solvenex.app

import ee.solvenex.app.game.FollowFeedback
import ee.solvenex.app.game.GameMode
import ee.solvenex.app.measurement.MeasurementConfig
import ee.solvenex.app.measurement.NoiseFloor
import ee.solvenex.app.scores.ScoreEntry
import ee.solvenex.app.ui.EyeTheme

/**
 * As a data class it is changed through copy, so any field not named in the call keeps its earlier
 * value; score, best, personalBestImprovement and message default to null.
 */
data class TestState(
    val mode: GameMode = GameMode.STEADY,
    val dynamicBackground: Boolean = true,
    val follow: FollowFeedback = FollowFeedback(),
    val running: Boolean = false,
    val preparing: Boolean = false,
    val countdown: Int = 3,
    val showGo: Boolean = false,
    val durationSeconds: Int = 10,
    val theme: EyeTheme = EyeTheme.CLASSIC,
    val longestStreakMs: Long = 0L,
    val personalBestImprovement: Int? = null,
    val noiseFloor: NoiseFloor = NoiseFloor(),
    val remainingMs: Long = MeasurementConfig.TEST_DURATION_MS,
    val movement: Double = 0.0,
    val rawMovement: Double = 0.0,
    val score: Int? = null,
    val best: ScoreEntry? = null,
    val playerName: String = "",
    val resultPlayerName: String = "",
    val history: List<ScoreEntry> = emptyList(),
    val personalBests: List<ScoreEntry> = emptyList(),
    val message: String? = null
) {
    /**
     * Is true when either flag is set, so preparing=true with running=false still reads as busy.
     */
    val busy: Boolean get() = running || preparing
}
