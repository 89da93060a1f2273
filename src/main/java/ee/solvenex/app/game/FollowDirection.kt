package ee.solvenex.app.game

/** A target direction in device-relative tilt coordinates: positive x is right, positive y points downward. */
enum class FollowDirection(val arrow: String, val x: Float, val y: Float) {
    /**
     * Unit vectors, so a dot product gives degrees along the target.
     */
    LEFT("←", -1f, 0f),
    RIGHT("→", 1f, 0f),
    UP("↑", 0f, -1f),
    DOWN("↓", 0f, 1f),
}
