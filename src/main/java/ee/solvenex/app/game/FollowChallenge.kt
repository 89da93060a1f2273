/*
 * Scores a timed tilt-following run. The constructor fixes a shuffled list of target directions,
 * one per two-second slot. directionAt and feedback compare a tilt with the target point of the
 * current slot. update must be fed samples in time order: it holds each sample until the next
 * call, adds a weighted penalty over the elapsed span slot by slot, and tracks the longest stable
 * on-target streak. score turns the average penalty into a value from 0 to 100.
 */
package ee.solvenex.app.game

import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * A fixed, shuffled sequence of target directions. Each direction is active for
 * [FollowConfig.FOLLOW_DIRECTION_DURATION_MS].
 */
class FollowChallenge(
    private val durationMs: Long,
    random: Random = Random.Default,
) {
    private val directions: List<FollowDirection>
    /**
     * Values from the last update call. The span up to the next call is scored with them, so the
     * first span uses zero tilt and zero movement.
     */
    private var previousMs = 0L
    private var previousTilt = RelativeTilt(0f, 0f)
    private var previousMovement = 0f
    /**
     * Sum of penalty times milliseconds; score divides it by scoredMs.
     */
    private var penaltyTime = 0.0
    private var scoredMs = 0L
    private var streakMs = 0L
    var longestStreakMs = 0L
        private set

    init {
        directions = buildList {
            // Adds blocks of four until the list has one entry past the last slot index. A 30000
            // ms run needs slots 0–14 and gets 16 entries.
            while (size <= durationMs / FollowConfig.FOLLOW_DIRECTION_DURATION_MS) {
                // Each shuffled block is a balanced set, so every direction appears once per four
                // switches. Avoid back-to-back duplicates across block boundaries.
                val block = FollowDirection.entries.shuffled(random).toMutableList()
                // set returns the old second element, so this swaps the first two.
                if (lastOrNull() == block.first()) block[0] = block.set(1, block[0])
                addAll(block)
            }
        }
    }

    fun directionAt(elapsedMs: Long): FollowDirection {
        // Clamping keeps the index inside the list. For example, 4500 ms gives slot 2, and any
        // time at or after the end maps to the last slot.
        val index = (elapsedMs.coerceIn(0, (durationMs - 1).coerceAtLeast(0))
            / FollowConfig.FOLLOW_DIRECTION_DURATION_MS).toInt()
        return directions[index]
    }

    fun feedback(elapsedMs: Long, actual: RelativeTilt): FollowFeedback {
        val direction = directionAt(elapsedMs)
        // Distance in degrees from the point 10° along the target direction.
        val error = hypot(
            actual.x - direction.x * FollowConfig.FOLLOW_TARGET_DEGREES,
            actual.y - direction.y * FollowConfig.FOLLOW_TARGET_DEGREES,
        ).toFloat()
        // Stress rises from 0 at the edge of the tolerance to 1 at an error of 13°.
        return FollowFeedback(
            direction = direction,
            actual = actual,
            error = error,
            success = error <= FollowConfig.FOLLOW_TARGET_TOLERANCE,
            stress = ((error - FollowConfig.FOLLOW_TARGET_TOLERANCE) / 10f).coerceIn(0f, 1f),
        )
    }

    private fun penalty(cue: FollowFeedback, movement: Float): Float {
        val tolerance = FollowConfig.FOLLOW_TARGET_TOLERANCE
        val errorPenalty = ((cue.error - tolerance) / 10f).coerceIn(0f, 1f)
        // Tilt projected onto the target axis.
        val forward = cue.actual.x * cue.direction.x + cue.actual.y * cue.direction.y
        // Full at or below zero progress and none from 7° on. For example, a forward of 5 gives 1
        // - 5/7 ≈ 0.29.
        val underShoot = (1f - forward / (FollowConfig.FOLLOW_TARGET_DEGREES - tolerance)).coerceIn(0f, 1f)
        val overShoot = ((forward - FollowConfig.FOLLOW_TARGET_DEGREES - tolerance) / 10f).coerceIn(0f, 1f)
        val stability = if (cue.success) {
            ((movement - FollowConfig.FOLLOW_STABLE_MOVEMENT) / 0.8f).coerceIn(0f, 1f)
        } else 0f
        // The weights sum to 1, so the penalty stays within 0..1. Tilt (-5, 0) against LEFT gives
        // 0.2·0.55 + 0.29·0.2 ≈ 0.167.
        return errorPenalty * FollowConfig.FOLLOW_ERROR_WEIGHT +
            underShoot * FollowConfig.FOLLOW_DIRECTION_WEIGHT +
            overShoot * FollowConfig.FOLLOW_OVERSHOOT_WEIGHT +
            stability * FollowConfig.FOLLOW_STABILITY_WEIGHT
    }

    fun update(elapsedMs: Long, actual: RelativeTilt, movement: Float): FollowFeedback {
        require(actual.x.isFinite() && actual.y.isFinite() && movement.isFinite())
        // A call with an earlier time scores nothing, and scoring stops at the end of the run.
        val end = elapsedMs.coerceIn(previousMs, durationMs)
        var cursor = previousMs
        while (cursor < end) {
            val blockStart = cursor / FollowConfig.FOLLOW_DIRECTION_DURATION_MS * FollowConfig.FOLLOW_DIRECTION_DURATION_MS
            val blockEnd = minOf(
                end,
                blockStart + FollowConfig.FOLLOW_DIRECTION_DURATION_MS,
            )
            // Streaks never span a change of direction.
            if (cursor == blockStart) streakMs = 0L

            // A short reaction grace after each newly assigned target is left unscored.
            val scorableStart = maxOf(cursor, blockStart + FollowConfig.FOLLOW_REACTION_GRACE_MS)
            // For example, from 1800 to 2600 ms, 200 ms are scored in the first slot, then the
            // 2000–2450 grace of the new slot leaves 150 ms.
            if (blockEnd > scorableStart) {
                val delta = blockEnd - scorableStart
                // The held previous sample stands for this whole span.
                val cue = feedback(cursor, previousTilt)
                penaltyTime += penalty(cue, previousMovement).toDouble() * delta
                scoredMs += delta
                streakMs = if (cue.success && previousMovement <= FollowConfig.FOLLOW_STABLE_MOVEMENT) {
                    streakMs + delta
                } else 0L
                longestStreakMs = maxOf(longestStreakMs, streakMs)
            }
            cursor = blockEnd
        }
        previousMs = end
        previousTilt = actual
        previousMovement = movement
        return feedback(end, actual)
    }

    /** Whole-run duration, continuous error, direction bias, and stillness influence the score. */
    fun score(): Int {
        // With no scored time, such as before any span past a grace period, the score is 0.
        if (scoredMs == 0L) return 0
        val averagePenalty = penaltyTime / scoredMs
        // An average penalty of 0 gives 100, 0.167 gives 61, and 1 gives 5.
        return (100.0 * exp(-3.0 * averagePenalty)).roundToInt().coerceIn(0, 100)
    }
}
