/*
 * Holds one snapshot of eye-feedback values, and every field defaults to zero, so EyeFeedback() is
 * the neutral reading EyeFeedbackMath returns for non-finite input.
 */
package ee.solvenex.app.measurement

data class EyeFeedback(
    val tiltX: Float = 0f,
    val tiltY: Float = 0f,
    val stress: Float = 0f,
    val tremorLevel: Float = 0f,
    val tiltStress: Float = 0f,
    val twitchX: Float = 0f,
    val twitchY: Float = 0f,
    val rawMovement: Double = 0.0,
    val effectiveMovement: Double = 0.0,
    val tiltMagnitude: Float = 0f,
    val visualStress: Float = 0f,
)
