/*
 * Checks the eye-feedback math in EyeFeedbackMath and EyePolish with direct numeric cases: gaze
 * from gravity by display rotation, stress from movement and tilt, stress smoothing, the bulge and
 * redness curves, display stress and the end-of-round scale. Angles are turned into gravity
 * components, so each expected value matches a tilt in degrees.
 */
package ee.solvenex.app.ui

import android.view.Surface
import ee.solvenex.app.measurement.EyeFeedback
import ee.solvenex.app.measurement.EyeFeedbackMath
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

class EyeRulesTest {
    /**
     * Gives the gravity component along one axis for a tilt of the given degrees.
     */
    private fun component(degrees: Double) = 9.81f * sin(Math.toRadians(degrees)).toFloat()

    @Test
    fun gazeFollowsTheDisplayRotationPastTheDeadZone() {
        // A 9.75° tilt gives a gaze of 0.5. Negative x drives tiltX in ROTATION_0, positive y
        // drives it in ROTATION_90, and positive y drives tiltY in ROTATION_0.
        assertEquals(0.5f, EyeFeedbackMath.calculate(-component(9.75), 0f, Surface.ROTATION_0, 0f).tiltX, 1e-3f)
        assertEquals(0.5f, EyeFeedbackMath.calculate(0f, component(9.75), Surface.ROTATION_90, 0f).tiltX, 1e-3f)
        assertEquals(0.5f, EyeFeedbackMath.calculate(0f, component(9.75), Surface.ROTATION_0, 0f).tiltY, 1e-3f)
        // A 1° tilt lies inside the dead zone and gives no gaze.
        assertEquals(0f, EyeFeedbackMath.calculate(component(1.0), 0f, Surface.ROTATION_0, 0f).tiltX)
        // A NaN reading gives the default EyeFeedback.
        assertEquals(EyeFeedback(), EyeFeedbackMath.calculate(Float.NaN, 0f, Surface.ROTATION_0, 0.5f))
    }

    @Test
    fun stressRisesPastTheThresholdAndSmoothsFasterUpThanDown() {
        assertEquals(0.43f, EyeFeedbackMath.movementStress(0.75f, 0f), 0.01f)
        assertEquals(0f, EyeFeedbackMath.movementStress(0.1f, 0.3f))
        // Rising from 0 toward 1 over 0.2 s gives 1 − e^(−1), a time constant of 0.2 s; falling
        // gives e^(−0.2/0.45), a slower 0.45 s.
        assertEquals(1f - exp(-1f), EyeFeedbackMath.smoothStress(0f, 1f, 0.2f), 1e-4f)
        assertEquals(exp(-0.2f / 0.45f), EyeFeedbackMath.smoothStress(1f, 0f, 0.2f), 1e-4f)
        // A negative time step leaves the stress unchanged.
        assertEquals(0.3f, EyeFeedbackMath.smoothStress(0.3f, 1f, -1f))
    }

    @Test
    fun tiltStressAndTheStressCurves() {
        val angle = Math.toRadians(13.5)
        // A 13.5° tilt gives a tilt stress of 0.5, while a vector as short as (0.1, 0.1, 0.1)
        // gives none.
        assertEquals(0.5f, EyeFeedbackMath.tiltStress(9.81f * sin(angle).toFloat(), 0f, 9.81f * cos(angle).toFloat()), 1e-3f)
        assertEquals(0f, EyeFeedbackMath.tiltStress(0.1f, 0.1f, 0.1f))
        assertEquals(0.40f, EyeFeedbackMath.bulge(0.7f), 1e-4f)
        assertEquals(0f, EyeFeedbackMath.redness(0.3f))
        assertEquals(1f, EyeFeedbackMath.redness(1f), 1e-6f)
    }

    @Test
    fun displayStressIsCappedUntilMovementOrTremorShows() {
        // Full stress is capped at 0.72 while movement and tremor are zero. A tremor level of
        // 0.325 lifts it to 0.86, and a movement of 0.65 lets it reach 1.
        assertEquals(0.72f, EyePolish.displayStress(1f, 0f, 0f), 1e-6f)
        assertEquals(0.86f, EyePolish.displayStress(1f, 0f, 0.325f), 1e-6f)
        assertEquals(1f, EyePolish.displayStress(1f, 0.65f, 0f), 1e-6f)
    }

    @Test
    fun eyesGrowOverTheLastThreeSeconds() {
        // With more than 3 000 ms left the scale is 1. It then grows to 1.03 at 3 000 ms, 1.06 at
        // 2 000 ms and 1.10 at 1 000 ms, ending at 1.12 once the time is below zero.
        assertEquals(1f, EyePolish.endScale(3_001L))
        assertEquals(1.03f, EyePolish.endScale(3_000L), 1e-6f)
        assertEquals(1.06f, EyePolish.endScale(2_000L), 1e-6f)
        assertEquals(1.10f, EyePolish.endScale(1_000L), 1e-6f)
        assertEquals(1.12f, EyePolish.endScale(-5L), 1e-6f)
    }
}
