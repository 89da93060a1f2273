/*
 * Tests the scoring rules: name trimming and matching in ScoreHistory, personal bests, the
 * per-mode leaderboard, tie handling, and recording in SessionScores. The last test uses
 * Robolectric preferences to check that ScoreRepository drops legacy score keys when created and
 * reads invalid settings back as defaults.
 */
package ee.solvenex.app.scores

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import ee.solvenex.app.game.GameMode
import ee.solvenex.app.ui.EyeTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class ScoreRulesTest {
    /**
     * The time argument becomes the entry's timestamp, and the mode defaults to STEADY.
     */
    private fun entry(name: String, score: Int, time: Long, mode: GameMode = GameMode.STEADY) = ScoreEntry(name, score, time, mode)

    @Test
    fun namesAreCutAtCodePointsAndBlankPlaysAsPlayer() {
        // Each face is one code point but two UTF-16 chars, so sixteen of them have to be cut to
        // fifteen code points, not fifteen chars.
        val faces = "😀".repeat(16)
        assertEquals("😀".repeat(15), ScoreHistory.limitName(faces))
        assertEquals("Anna", ScoreHistory.playerName("  Anna  "))
        assertEquals("PLAYER", ScoreHistory.playerName(" \t "))
        // Identity ignores letter case and surrounding spaces.
        assertEquals(ScoreHistory.identity(" ANNA"), ScoreHistory.identity("anna"))
    }

    @Test
    fun personalBestsKeepOneEntryPerNameAndModeAndTheLatestOnTies() {
        // Newest first, as the history is kept.
        val history = listOf(
            entry("ann", 70, 4),
            entry("Bob", 90, 3, GameMode.BALANCE),
            entry("ANN", 70, 2),
            entry("Ann", 60, 1),
        )
        // The three spellings of ann share one identity in STEADY and collapse to one entry, and
        // Bob's BALANCE entry is the second. Of the two 70s, the newer one, with timestamp 4, is
        // kept.
        val bests = ScoreHistory.personalBests(history)
        assertEquals(2, bests.size)
        assertEquals(4L, bests.first { it.mode == GameMode.STEADY }.timestamp)
    }

    @Test
    fun leaderboardHoldsTheTopFiveOfOneMode() {
        // P1 to P7 score 10 to 70 in STEADY, and one FOLLOW entry scores 100. The leaderboard
        // without a mode returns the STEADY top five, highest first, leaving out the FOLLOW entry.
        val history = (1..7).map { entry("P$it", it * 10, it.toLong()) } + entry("Other", 100, 9, GameMode.FOLLOW)
        assertEquals(listOf(70, 60, 50, 40, 30), ScoreHistory.leaderboard(history).map { it.score })
        assertEquals(listOf("Other"), ScoreHistory.leaderboard(history, GameMode.FOLLOW).map { it.playerName })
    }

    @Test
    fun bestKeepsThePreviousEntryOnATie() {
        val previous = entry("A", 80, 1)
        // On a tie the very same previous object is returned, not an equal copy.
        assertSame(previous, ScoreHistory.best(previous, entry("B", 80, 2)))
        assertEquals("C", ScoreHistory.best(previous, entry("C", 81, 3)).playerName)
    }

    @Test
    fun recordKeepsHistoryNewestFirstAndOnlyBetterPersonalBests() {
        val session = SessionScores()
        session.record(entry("Ann", 80, 1))
        // A lower score under the same identity goes into the history but does not replace the
        // personal best of 80.
        session.record(entry("ann", 50, 2))
        session.record(entry("Bob", 95, 3, GameMode.BALANCE))
        assertEquals(listOf(3L, 2L, 1L), session.history.map { it.timestamp })
        assertEquals(80, session.personalBest("ANN", GameMode.STEADY)?.score)
        assertEquals(80, session.best(GameMode.STEADY)?.score)
        assertEquals(95, session.best(GameMode.BALANCE)?.score)
        assertNull(session.best(GameMode.FOLLOW))
        assertEquals(2, session.personalBests.size)
    }

    @Test
    fun repositoryDropsLegacyScoreKeysAndFallsBackOnBadSettings() {
        val context = RuntimeEnvironment.getApplication()
        // Two legacy score keys are stored next to a duration of 12 and an unknown theme name.
        context.getSharedPreferences("steady_hand", Context.MODE_PRIVATE).edit()
            .putString("attempt_history_v1", "[]").putInt("personal_best_ann", 99)
            .putInt("duration_seconds", 12).putString("eye_theme", "GHOST").commit()
        val repository = ScoreRepository(context)
        val keys = context.getSharedPreferences("steady_hand", Context.MODE_PRIVATE).all.keys
        // The bad settings stay stored, but they read back as 10 seconds and CLASSIC.
        assertEquals(setOf("duration_seconds", "eye_theme"), keys)
        assertEquals(10, repository.durationSeconds)
        assertEquals(EyeTheme.CLASSIC, repository.theme)
        // Saving a duration of 12 is rejected, just as reading it falls back.
        assertThrows(IllegalArgumentException::class.java) { repository.saveDuration(12) }
        assertTrue(isLegacyScoreKey("best_entry_v1"))
        // best_scores neither matches a listed key exactly nor starts with personal_best_.
        assertFalse(isLegacyScoreKey("best_scores"))
    }
}
