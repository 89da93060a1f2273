/*
 * Fronts two stores. Competition scores and the selected mode go to the process-wide
 * CompetitionSession object, while settings (background flag, last name, duration, theme) persist
 * in the private steady_hand SharedPreferences. Constructing an instance deletes legacy score keys
 * from those preferences. Score reads and record delegate straight to the session, so every
 * instance sees the same scores.
 */
package ee.solvenex.app.scores

import android.content.Context
import androidx.core.content.edit
import ee.solvenex.app.game.GameMode
import ee.solvenex.app.measurement.MeasurementConfig
import ee.solvenex.app.ui.EyeTheme

/**
 * Session-only competition data plus small persisted settings.
 *
 * Competition scores deliberately have no save/load path: the in-memory state
 * starts empty for every use of the app and disappears when the process ends.
 */
class ScoreRepository(context: Context) {
    private val preferences = context.getSharedPreferences("steady_hand", Context.MODE_PRIVATE)
    private val session = CompetitionSession.scores
    var selectedMode: GameMode
        get() = session.selectedMode
        set(value) { session.selectedMode = value }
    val dynamicBackground: Boolean get() = preferences.getBoolean("dynamic_background", true)
    init {
        // Keys are collected first and then removed in a single edit, which is skipped when none
        // match.
        val obsolete = preferences.all.keys.filter(::isLegacyScoreKey)
        if (obsolete.isNotEmpty()) {
            preferences.edit { obsolete.forEach { remove(it) } }
        }
    }

    fun saveDynamicBackground(enabled: Boolean) {
        preferences.edit { putBoolean("dynamic_background", enabled) }
    }

    val history: List<ScoreEntry> get() = session.history

    val best: ScoreEntry? get() = session.best

    /** One entry per normalized player name and game mode. */
    val personalBests: List<ScoreEntry> get() = session.personalBests

    /**
     * The stored name is cut to the same 15-code-point limit as player names, and a missing value
     * yields an empty string.
     */
    val lastName: String get() = ScoreHistory.limitName(preferences.getString("last_player_name", "").orEmpty())

    /**
     * A missing key or a stored value outside DURATIONS_SECONDS both fall back to 10.
     */
    val durationSeconds: Int get() =
        preferences.getInt("duration_seconds", 10)
            .takeIf { it in MeasurementConfig.DURATIONS_SECONDS } ?: 10

    fun saveDuration(seconds: Int) {
        require(seconds in MeasurementConfig.DURATIONS_SECONDS)
        preferences.edit { putInt("duration_seconds", seconds) }
    }

    val theme: EyeTheme
        get() = EyeTheme.fromStored(preferences.getString("eye_theme", null))

    fun saveTheme(theme: EyeTheme) {
        preferences.edit { putString("eye_theme", theme.name) }
    }

    fun saveName(value: String) {
        // The name is only trimmed here; the length limit applies when it is read back through
        // lastName.
        preferences.edit { putString("last_player_name", value.trim()) }
    }

    fun personalBest(name: String, mode: GameMode = selectedMode): ScoreEntry? =
        session.personalBest(name, mode)

    fun record(entry: ScoreEntry) {
        session.record(entry)
    }
}
