/*
 * Holds one process's competition results: a newest-first history, the best entry per mode, and
 * one personal best per mode and normalized name. record is the only method that changes them, and
 * it updates all three together.
 */
package ee.solvenex.app.scores

import ee.solvenex.app.game.GameMode

class SessionScores {
    var history = emptyList<ScoreEntry>()
        private set
    var selectedMode = GameMode.STEADY
    private val modeBests = mutableMapOf<GameMode, ScoreEntry>()
    var personalBests = emptyList<ScoreEntry>()
        private set

    val best: ScoreEntry? get() = best(selectedMode)

    fun best(mode: GameMode): ScoreEntry? = modeBests[mode]

    fun personalBest(name: String, mode: GameMode = selectedMode): ScoreEntry? =
        personalBests.firstOrNull {
            it.mode == mode && ScoreHistory.identity(it.playerName) == ScoreHistory.identity(name)
        }

    fun record(entry: ScoreEntry) {
        history = ScoreHistory.append(history, entry)
        modeBests[entry.mode] = ScoreHistory.best(modeBests[entry.mode], entry)
        // Replaces any existing entry for this player and mode with the better of that entry and
        // the new one, so each identity keeps exactly one.
        val updated = ScoreHistory.best(personalBest(entry.playerName, entry.mode), entry)
        personalBests = personalBests.filterNot {
            it.mode == entry.mode &&
                ScoreHistory.identity(it.playerName) == ScoreHistory.identity(entry.playerName)
        } + updated
    }
}
