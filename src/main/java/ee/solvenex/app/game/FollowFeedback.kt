package ee.solvenex.app.game

/** Cue for the current target direction and tilt. */
data class FollowFeedback(
    val direction: FollowDirection = FollowDirection.LEFT,
    val actual: RelativeTilt = RelativeTilt(0f, 0f),
    val error: Float = 10f,
    val success: Boolean = false,
    val stress: Float = 1f,
)
