/*
 * Unit-tests FollowChallenge with seeded Random instances, so every run sees the same sequence of
 * directions. Each test drives update with the elapsed round time in ms, a RelativeTilt and a
 * movement figure, then reads the score or the longest on-target streak.
 */
package ee.solvenex.app.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class FollowChallengeTest {
    /**
     * A tilt of 10 along the direction's own x and y counts as on target in these tests.
     */
    private fun onTarget(direction: FollowDirection) = RelativeTilt(direction.x * 10f, direction.y * 10f)

    @Test
    fun directionsNeverRepeatBackToBack() {
        // Two hundred seeds are sampled every 2 s across a 30 s round, and no two neighbouring
        // samples may show the same direction.
        repeat(200) { seed ->
            val challenge = FollowChallenge(30_000L, Random(seed))
            val directions = (0 until 15).map { challenge.directionAt(it * 2_000L) }
            directions.zipWithNext().forEach { (a, b) -> assertNotEquals(a, b) }
        }
        val challenge = FollowChallenge(10_000L, Random(1))
        // A time beyond the round length keeps the direction of the round's last moment.
        assertEquals(challenge.directionAt(9_999L), challenge.directionAt(50_000L))
    }

    @Test
    fun graceTimeIsNotScored() {
        val challenge = FollowChallenge(10_000L, Random(3))
        // At 400 ms the wrong tilt and heavy movement must not count, so the score stays 0.
        challenge.update(400L, RelativeTilt(-30f, 30f), 5f)
        assertEquals(0, challenge.score())
    }

    @Test
    fun followingScoresFullAndItsStreakRestartsWithEachTarget() {
        val challenge = FollowChallenge(10_000L, Random(5))
        var elapsed = 0L
        while (elapsed < 10_000L) {
            val cue = challenge.update(elapsed, onTarget(challenge.directionAt(elapsed)), 0f)
            assertTrue(cue.success)
            elapsed += 50L
        }
        challenge.update(10_000L, RelativeTilt(0f, 0f), 0f)
        assertEquals(100, challenge.score())
        // The streak restarts with each new target, so the longest one is the 2 000 − 450 = 1 550
        // ms expected here.
        assertEquals(2_000L - 450L, challenge.longestStreakMs)
    }

    @Test
    fun wrongTiltAndShakingScoreLow() {
        val wrong = FollowChallenge(10_000L, Random(7))
        // Both challenges use the same seed, so they show the same directions; one is tilted the
        // opposite way, the other follows correctly but shakes.
        val shaky = FollowChallenge(10_000L, Random(7))
        var elapsed = 0L
        while (elapsed <= 10_000L) {
            val direction = wrong.directionAt(elapsed)
            wrong.update(elapsed, RelativeTilt(-direction.x * 10f, -direction.y * 10f), 0f)
            shaky.update(elapsed, onTarget(direction), 2f)
            elapsed += 50L
        }
        assertTrue(wrong.score() < 20)
        // Shaking never builds a streak, yet following the right direction still keeps the score
        // between 50 and 95.
        assertEquals(0L, shaky.longestStreakMs)
        assertTrue(shaky.score() in 50..95)
    }
}
