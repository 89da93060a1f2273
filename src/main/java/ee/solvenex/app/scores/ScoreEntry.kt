/*
 * One recorded result: player name, score, time value and mode, which defaults to STEADY.
 */
package ee.solvenex.app.scores

import ee.solvenex.app.game.GameMode

data class ScoreEntry(
    val playerName: String,
    val score: Int,
    val timestamp: Long,
    val mode: GameMode = GameMode.STEADY
)
