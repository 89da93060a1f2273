/*
 * Collects tuning constants for the eye feedback: tilt range and dead zone, movement and tremor
 * stress scaling, stress smoothing times, and blood-vessel thresholds. EyeFeedbackMath reads the
 * tilt, movement-stress, attack/release and vessel values.
 */
package ee.solvenex.app.measurement

object EyeFeedbackConfig {
    // Tracking amplitude: 18° reaches full off-centre travel. Angles inside the dead zone read as zero.
    const val MAX_USEFUL_TILT_DEGREES = 18f
    const val TILT_DEAD_ZONE_DEGREES = 1.5f

    const val GRAVITY_FILTER_SECONDS = 0.45f
    const val EYE_BULGE_AMOUNT = 0.12f
    const val PUPIL_SMOOTHING_MS = 220

    /**
     * Movement stress stays zero until the larger of gyro/1.5 and acceleration/4.0 passes this
     * value; 0.56 maps to 0.5.
     */
    const val MOVEMENT_STRESS_THRESHOLD = 0.12f
    const val TREMOR_TWITCH_THRESHOLD = 0.10f
    const val GYROSCOPE_FULL_STRESS = 1.5f
    const val ACCELERATION_FULL_STRESS = 4.0f
    const val TREMOR_GYRO_REFERENCE = 0.20f
    const val TREMOR_ACCEL_REFERENCE = 1.20f
    const val TREMOR_GAIN = 2.2f
    const val TREMOR_MAX_TWITCH_DP = 4f
    const val TREMOR_VISUAL_GAIN = 1.3f
    const val TREMOR_SMOOTHING = 0.035f
    const val TREMOR_HIGH_PASS_SECONDS = 0.08f
    /**
     * Attack applies while the stress target rises and release while it falls, so stress builds
     * faster than it fades.
     */
    const val STRESS_ATTACK_SECONDS = 0.20f
    const val STRESS_RELEASE_SECONDS = 0.45f
    const val STRESS_VISUAL_GAIN = 1.6f
    const val STRESS_ANIMATION_MS = 240

    const val VESSEL_BRANCH_INTENSITY = 1f
    /**
     * Tilt stress rises linearly from 0 at 2° to 1 at 25°, so 13.5° gives 0.5.
     */
    const val TILT_STRESS_START_DEGREES = 2f
    const val TILT_STRESS_MAX_DEGREES = 25f
    /**
     * Vessel visibility starts at tilt stress 0.10 and reaches 1 at 1.0, so 0.55 gives 0.5.
     */
    const val BLOOD_VESSEL_START_THRESHOLD = 0.10f
    const val BLOOD_VESSEL_MAX_THRESHOLD = 1f
    const val VESSEL_MAX_WIDTH = 1.6f
    const val VESSEL_MAX_OPACITY = 0.85f
}
