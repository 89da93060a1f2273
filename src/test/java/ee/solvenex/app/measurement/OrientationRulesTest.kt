/*
 * Tests the two orientation references: RotationReference, fed rotation-vector samples with
 * timestamps, and RelativeOrientation, fed gravity vectors. For each, a reference is captured, and
 * later readings are checked as an angle from it and as gravity components in the captured frame.
 * Smoothing, gaps and degenerate inputs are covered too.
 */
package ee.solvenex.app.measurement

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class OrientationRulesTest {
    /**
     * With half = √0.5, the sample (half, 0, 0, half) is a 90° turn about x, with w given last.
     */
    private val half = sqrt(0.5f)

    @Test
    fun rotationReferenceMeasuresTheTurnSinceCapture() {
        val rotation = RotationReference()
        // Before any capture the deviation is 0.
        assertEquals(0f, rotation.deviationDegrees())
        rotation.update(floatArrayOf(0f, 0f, 0f, 1f), 1_000L)
        assertTrue(rotation.capture())
        // With the identity rotation captured, gravity comes out straight along z at 9.81.
        assertArrayEquals(floatArrayOf(0f, 0f, 9.81f), rotation.components(), 1e-4f)
        // A gap over 0.5 s snaps to the new rotation: 90° about x.
        rotation.update(floatArrayOf(half, 0f, 0f, half), 600_001_000L)
        assertEquals(90f, rotation.deviationDegrees(), 0.01f)
        assertArrayEquals(floatArrayOf(0f, 9.81f, 0f), rotation.components(), 1e-4f)
        rotation.clearReference()
        // Once the reference is cleared, components returns null.
        assertNull(rotation.components())
    }

    @Test
    fun rotationReferenceSmoothsCloseSamplesAndRebuildsW() {
        val rotation = RotationReference()
        // Only three values are passed, so w has to be rebuilt from them.
        rotation.update(floatArrayOf(0f, 0f, 0f), 1_000L)
        rotation.capture()
        // A sample 20 ms later is smoothed rather than taken whole, so the deviation reaches only
        // 2–6° instead of 90°.
        rotation.update(floatArrayOf(half, 0f, 0f), 20_001_000L)
        assertTrue(rotation.deviationDegrees() in 2f..6f)
        // A sample stamped before the previous one leaves the deviation within the same 2–6°.
        rotation.update(floatArrayOf(0f, 0f, 0f, 1f), 10_000L)
        assertTrue(rotation.deviationDegrees() in 2f..6f)
    }

    @Test
    fun relativeOrientationMeasuresTiltFromTheCapturedGravity() {
        val orientation = RelativeOrientation()
        val tilted = floatArrayOf(0f, 9.81f * sin(Math.toRadians(30.0)).toFloat(), 9.81f * cos(Math.toRadians(30.0)).toFloat())
        // Before a capture, components returns the input vector unchanged.
        assertArrayEquals(tilted, orientation.components(tilted), 0f)
        // A zero vector has no direction, so it cannot be captured.
        assertFalse(orientation.capture(floatArrayOf(0f, 0f, 0f)))
        assertTrue(orientation.capture(floatArrayOf(0f, 0f, 9.81f)))
        assertEquals(30f, orientation.deviationDegrees(tilted), 0.01f)
        // In the captured frame a 30° tilt gives 9.81·sin 30° = 4.905 and 9.81·cos 30° ≈ 8.496.
        assertArrayEquals(floatArrayOf(0f, 4.905f, 8.496f), orientation.components(tilted), 1e-3f)
        // Gravity along x picks the other seed axis, so the frame still holds.
        assertTrue(orientation.capture(floatArrayOf(9.81f, 0f, 0f)))
        assertArrayEquals(floatArrayOf(0f, 0f, 9.81f), orientation.components(floatArrayOf(9.81f, 0f, 0f)), 1e-4f)
    }
}
