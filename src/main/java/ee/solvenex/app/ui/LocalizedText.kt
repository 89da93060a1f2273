/*
 * Composable helpers that turn game and theme enums into localized text, each by picking a string
 * resource id in an exhaustive when and resolving it with stringResource. localizedMessage does
 * the same for known English status messages and passes any other text through. All of them need a
 * composition to run in.
 */
package ee.solvenex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ee.solvenex.app.R
import ee.solvenex.app.game.FollowDirection
import ee.solvenex.app.game.GameMode

// ------------------------------------------------------------ localization labels
// Enum.label() narrows on `this` so a new mode/theme/direction cannot compile
// until a string is assigned here too.

@Composable fun GameMode.label(): String = stringResource(when (this) {
    GameMode.STEADY -> R.string.mode_steady
    GameMode.BALANCE -> R.string.mode_balance
    GameMode.FOLLOW -> R.string.mode_follow
})

/**
 * This is a second exhaustive mapping for GameMode, so a new mode needs both a label string and an
 * instruction string.
 */
@Composable fun GameMode.instructionText(): String = stringResource(when (this) {
    GameMode.STEADY -> R.string.instruction_steady
    GameMode.BALANCE -> R.string.instruction_balance
    GameMode.FOLLOW -> R.string.instruction_follow
})

@Composable fun EyeTheme.label(): String = stringResource(when (this) {
    EyeTheme.CLASSIC -> R.string.theme_classic
    EyeTheme.SNAKE -> R.string.theme_snake
    EyeTheme.DRAGON -> R.string.theme_dragon
    EyeTheme.ROBOT -> R.string.theme_robot
    EyeTheme.MONSTER -> R.string.theme_monster
})

@Composable fun FollowDirection.label(): String = stringResource(when (this) {
    FollowDirection.LEFT -> R.string.left
    FollowDirection.RIGHT -> R.string.right
    FollowDirection.UP -> R.string.up
    FollowDirection.DOWN -> R.string.down
})

/**
 * Maps the known English messages that reach the UI to their localized
 * strings. Unmatched text is shown unchanged rather than replaced with a
 * generic sentence that hides the cause.
 */
@Composable
fun localizedMessage(message: String): String {
    // Matching is exact string equality, so any change to the source wording, including the curly
    // apostrophe in the interrupted message, falls through to else and shows the English text. The
    // else branch returns early, so unmatched text never reaches stringResource.
    val resource = when (message) {
        "This device has no gyroscope. The test is unavailable." -> R.string.no_gyro
        "The linear acceleration sensor could not start. Please try again." -> R.string.linear_failed
        "No sensor measurements received. Please try again." -> R.string.no_measurements
        "Sensor readings stopped. Please try again." -> R.string.sensors_stopped
        "Sensors are not ready. Please try again." -> R.string.sensors_not_ready
        "Orientation readings stopped. Please try again." -> R.string.orientation_stopped
        "Orientation unavailable; measuring movement only." -> R.string.orientation_unavailable
        "FOLLOW needs a working orientation sensor. Try STEADY or BALANCE." -> R.string.follow_orientation
        "Invalid sensor reading. Please try again." -> R.string.invalid_reading
        "Test interrupted. Start again when you\u2019re ready." -> R.string.interrupted
        "A working gyroscope is required for this test." -> R.string.working_gyro
        else -> return message
    }
    // This line is reached only when a resource id was matched, and it resolves that id for the
    // current locale.
    return stringResource(resource)
}
