/*
 * Pure helpers over immutable score lists. Names are trimmed, cut to 15 code points and compared
 * case-insensitively, and that identity groups players for personal bests and leaderboards.
 */
package ee.solvenex.app.scores

import ee.solvenex.app.game.GameMode
import java.util.Locale

object ScoreHistory {
    const val MAX_NAME_LENGTH = 15

    /**
     * Counts code points, not chars, so a surrogate pair is never split; a 20-code-point name
     * keeps its first 15.
     */
    fun limitName(value: String): String {
        val end = value.offsetByCodePoints(
            0,
            minOf(value.codePointCount(0, value.length), MAX_NAME_LENGTH)
        )
        return value.substring(0, end)
    }

    fun playerName(value: String): String = limitName(value.trim()).ifBlank { "PLAYER" }

    /** Returns a new immutable history list; previous snapshots remain valid. */
    fun append(history: List<ScoreEntry>, entry: ScoreEntry): List<ScoreEntry> =
        listOf(entry) + history

    /** A name is one identity in the competition, regardless of upper/lower case. */
    fun identity(value: String): String = playerName(value).lowercase(Locale.ROOT)

    /**
     * maxBy keeps the first of tied scores, which is the newest entry when history was built by
     * append.
     */
    fun personalBests(history: List<ScoreEntry>): List<ScoreEntry> =
        history.groupBy { it.mode to identity(it.playerName) }
            .values
            .map { entries -> entries.maxBy { it.score } }

    fun leaderboard(
        history: List<ScoreEntry>,
        mode: GameMode = GameMode.STEADY
    ): List<ScoreEntry> =
        personalBests(history.filter { it.mode == mode })
            .sortedByDescending { it.score }
            .take(5)

    /**
     * A tie keeps previous, because only a strictly higher score replaces it.
     */
    fun best(previous: ScoreEntry?, entry: ScoreEntry): ScoreEntry =
        if (previous == null || entry.score > previous.score) entry else previous
}
