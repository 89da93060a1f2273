/*
 * Tuning constants for the follow challenge: timings in milliseconds, tilt angles in degrees, and
 * penalty weights that sum to 1, so each penalty stays within 0..1.
 */
package ee.solvenex.app.game

object FollowConfig {
    const val FOLLOW_DIRECTION_DURATION_MS = 2_000L
    const val FOLLOW_REACTION_GRACE_MS = 450L
    const val FOLLOW_TARGET_DEGREES = 10f
    const val FOLLOW_TARGET_TOLERANCE = 3f
    const val FOLLOW_STABLE_MOVEMENT = 0.12f
    const val FOLLOW_ERROR_WEIGHT = 0.55f
    const val FOLLOW_DIRECTION_WEIGHT = 0.2f
    const val FOLLOW_OVERSHOOT_WEIGHT = 0.1f
    const val FOLLOW_STABILITY_WEIGHT = 0.15f
}
