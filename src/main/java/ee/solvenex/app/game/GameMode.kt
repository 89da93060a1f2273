/*
 * Three challenge modes, each carrying a fixed instruction string for the player.
 */
package ee.solvenex.app.game

/** The challenge modes. */
enum class GameMode(val instruction: String) {
    STEADY("Hold your phone as still as possible."),
    BALANCE("STAND ON ONE LEG"),
    FOLLOW("Tilt toward the arrow. Hold inside the target zone."),
}
