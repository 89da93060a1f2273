/*
 * Turns sensor readings into normalized eye-feedback values. calculate maps gravity into display
 * axes and converts each axis to a signed −1..1 tilt through an arcsine angle with a dead zone.
 * movementStress, smoothStress and tiltStress produce 0..1 stress levels from motion, elapsed time
 * and the gravity angle. bulge and redness share one piecewise smoothstep curve. Every method is
 * stateless, so callers keep the previous smoothed stress themselves.
 */
package ee.solvenex.app.measurement

import android.view.Surface
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sign

object EyeFeedbackMath {
    /**
     * Standard gravity in m/s², used to turn gravity components into sine ratios.
     */
    const val GRAVITY = 9.81f

    fun calculate(gx: Float, gy: Float, rotation: Int, movement: Float): EyeFeedback {
        if (!gx.isFinite() || !gy.isFinite() || !movement.isFinite()) return EyeFeedback()
        // Rotation values other than 90, 180 and 270 fall through to the unrotated mapping.
        val (displayX, displayY) = when (rotation) {
            Surface.ROTATION_90 -> -gy to gx
            Surface.ROTATION_180 -> -gx to -gy
            Surface.ROTATION_270 -> gy to -gx
            else -> gx to gy
        }

        // Map the display-aligned gravity components onto the normalized tilt range.
        val physicalX = normalize(-displayX / GRAVITY)
        val physicalY = normalize(displayY / GRAVITY)

        return EyeFeedback(
            tiltX = physicalX,
            tiltY = physicalY,
            stress = movement.coerceIn(0f, 1f),
        )
    }

    private fun normalize(gravityRatio: Float): Float {
        // Clamping before asin keeps readings above 1 g from producing NaN.
        val angle = Math.toDegrees(asin(gravityRatio.coerceIn(-1f, 1f)).toDouble()).toFloat()
        if (abs(angle) <= EyeFeedbackConfig.TILT_DEAD_ZONE_DEGREES) return 0f
        // Rescales so the output starts at 0 just past the dead zone: 9.75° gives (9.75−1.5)/16.5
        // = 0.5, and 18° or more reaches 1.
        val deadZoneMagnitude =
            (abs(angle) - EyeFeedbackConfig.TILT_DEAD_ZONE_DEGREES) /
                (EyeFeedbackConfig.MAX_USEFUL_TILT_DEGREES - EyeFeedbackConfig.TILT_DEAD_ZONE_DEGREES)
        return (sign(angle) * deadZoneMagnitude).coerceIn(-1f, 1f)
    }

    fun movementStress(gyroMagnitude: Float, linearMagnitude: Float): Float {
        val gyroStress = gyroMagnitude / EyeFeedbackConfig.GYROSCOPE_FULL_STRESS
        val accelerationStress = linearMagnitude / EyeFeedbackConfig.ACCELERATION_FULL_STRESS
        val calculated = maxOf(gyroStress, accelerationStress)
        // Returns 0 for NaN or infinite results before the threshold rescale.
        if (!calculated.isFinite()) return 0f
        // A gyro rate of 0.84 gives 0.56, which maps to (0.56−0.12)/0.88 = 0.5.
        return ((calculated - EyeFeedbackConfig.MOVEMENT_STRESS_THRESHOLD) / (1f - EyeFeedbackConfig.MOVEMENT_STRESS_THRESHOLD)).coerceIn(0f, 1f)
    }

    fun smoothStress(previous: Float, target: Float, seconds: Float): Float {
        val responseSeconds = if (target > previous) EyeFeedbackConfig.STRESS_ATTACK_SECONDS else EyeFeedbackConfig.STRESS_RELEASE_SECONDS
        // Exponential step independent of frame rate: 0.2 s while rising gives factor 1−e⁻¹ ≈
        // 0.63. Negative elapsed time gives factor 0, so previous is kept apart from clamping.
        val factor = 1f - exp(-seconds.coerceAtLeast(0f) / responseSeconds)
        return (previous + (target - previous) * factor).coerceIn(0f, 1f)
    }

    // Uses the angle between gravity and the phone's screen normal, mapped onto the tilt stress range.
    fun tiltStress(gx: Float, gy: Float, gz: Float): Float {
        if (!gx.isFinite() || !gy.isFinite() || !gz.isFinite()) return 0f
        // A gravity vector shorter than 1 m/s² is treated as no usable reading.
        if (hypot(hypot(gx, gy), gz) < 1f) return 0f
        // The angle is measured from the +z axis: 0° lying face up, 90° upright, 180° face down.
        // Anything past 25° saturates at 1.
        val degrees = Math.toDegrees(atan2(hypot(gx, gy), gz).toDouble()).toFloat()
        return ((degrees - EyeFeedbackConfig.TILT_STRESS_START_DEGREES) /
            (EyeFeedbackConfig.TILT_STRESS_MAX_DEGREES - EyeFeedbackConfig.TILT_STRESS_START_DEGREES)).coerceIn(0f, 1f)
    }

    fun vesselVisibility(tiltStress: Float): Float =
        ((tiltStress - EyeFeedbackConfig.BLOOD_VESSEL_START_THRESHOLD) /
            (EyeFeedbackConfig.BLOOD_VESSEL_MAX_THRESHOLD - EyeFeedbackConfig.BLOOD_VESSEL_START_THRESHOLD)).coerceIn(0f, 1f)

    // A single 0→1 stress signal drives both the bulge and the redness curves.
    fun bulge(stress: Float): Float = progressive(stress, low = 0.20f, high = 0.60f)
    fun redness(stress: Float): Float = progressive(stress, low = 0.15f, high = 0.50f)

    private fun progressive(
        stress: Float,
        low: Float,
        high: Float,
    ): Float {
        // A smoothstep between start and end with zero slope at both ends, so adjacent segments
        // join without kinks.
        fun blend(value: Float, start: Float, end: Float, lower: Float, upper: Float): Float {
            val raw = ((value - lower) / (upper - lower)).coerceIn(0f, 1f)
            return start + (end - start) * raw * raw * (3f - 2f * raw)
        }
        return when {
            // Stress up to 0.30 shows nothing. For bulge, 0.45 gives 0.10 and 0.70 gives 0.40, and
            // stress above 1 clamps to 1.
            stress <= 0.30f -> 0f
            stress <= 0.60f -> blend(stress, 0f, low, 0.30f, 0.60f)
            stress <= 0.80f -> blend(stress, low, high, 0.60f, 0.80f)
            else -> blend(stress, high, 1f, 0.80f, 1f)
        }
    }
}
