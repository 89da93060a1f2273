/*
 * Checks the measurement rules one at a time: time-weighted movement statistics and their score,
 * the stability conversion with its noise floor, quiet-floor calibration, and the tremor detector.
 * The expected numbers are worked out from the formula noted beside each assertion, so a change to
 * a constant in these rules shows up here first.
 */
package ee.solvenex.app.measurement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MeasurementRulesTest {
    @Test
    fun statisticsWeighTimeAndCountTheSteadyStreak() {
        val statistics = MovementStatistics()
        // Durations are in nanoseconds: 6 s at 0.1 and 4 s at 0.3 give a mean square of (0.06 +
        // 0.36) / 10 = 0.042. The result is 100·e^(−0.3075) ≈ 73.5, rounded to 74, with the 6 s at
        // 0.1 as the steady streak.
        statistics.add(0.1, 6_000_000_000L)
        statistics.add(0.3, 4_000_000_000L)
        // RMS 0.205 gives 100·e^(−1.5·0.205).
        assertEquals(MeasurementResult(74, 6_000L), statistics.result())
        // Negative movement is rejected, and so is asking for a result before anything has been
        // added.
        assertThrows(IllegalArgumentException::class.java) { statistics.add(-0.1, 1L) }
        assertThrows(IllegalArgumentException::class.java) { MovementStatistics().result() }
    }

    @Test
    fun aPeakAboveThresholdCostsExtra() {
        val statistics = MovementStatistics()
        statistics.add(0.0, 9_000_000_000L)
        // The mean square is 1.96 / 10, giving an RMS of 0.443. The peak adds 0.12 to make 0.563,
        // and 100·e^(−1.5·0.563) ≈ 43.
        statistics.add(1.4, 1_000_000_000L)
        // RMS 0.443 plus (1.4 − 0.4) · 0.12.
        assertEquals(43, statistics.result().score)
    }

    @Test
    fun stabilityScoreSubtractsTheNoiseFloorAndCombinesBothSensors() {
        assertEquals(1.0, StabilityScore.movement(0.52, 1.6), 1e-9)
        assertEquals(0.0, StabilityScore.movement(0.01, 0.05), 0.0)
        assertEquals(0.5, StabilityScore.movement(0.27, null), 1e-9)
        // With a gyro floor of 0.05, a reading of 0.3 maps to the same 0.5 that 0.27 gives with
        // the default floor.
        assertEquals(0.5, StabilityScore.movement(0.3, null, NoiseFloor(gyro = 0.05)), 1e-9)
        assertEquals(100, StabilityScore.fromMeanSquare(0.0))
        // 100·e^(−1.5) ≈ 22.3, which rounds down to 22.
        assertEquals(22, StabilityScore.fromMeanSquare(1.0))
        assertThrows(IllegalArgumentException::class.java) { StabilityScore.rawMovement(-1.0, null) }
    }

    @Test
    fun calibrationTakesTheQuietFloorWithinItsBounds() {
        val quiet = NoiseCalibration()
        // Forty quiet samples on each sensor set the gyro floor to 0.03 and the acceleration floor
        // to 0.132, which is 10% above its quiet level.
        repeat(40) { quiet.observe(0.03, true); quiet.observe(0.12, false) }
        val floor = quiet.finish()
        assertEquals(0.03, floor.gyro, 1e-9)
        assertEquals(0.132, floor.acceleration, 1e-9)

        val few = NoiseCalibration()
        // Twenty-nine samples are too few, so the gyro floor stays at 0.02.
        repeat(29) { few.observe(0.03, true) }
        assertEquals(0.02, few.finish().gyro, 0.0)

        val moved = NoiseCalibration()
        repeat(40) { moved.observe(0.03, true); moved.observe(0.12, false) }
        // One larger gyro sample after the quiet ones makes the whole calibration fall back to the
        // default NoiseFloor.
        moved.observe(0.07, true)
        assertEquals(NoiseFloor(), moved.finish())
    }

    @Test
    fun tremorRisesWithOscillationAndRestartsAfterAGap() {
        val detector = TremorDetector(0.2f, 0.02f)
        var now = 1_000_000L
        // Fifty samples 10 ms apart flip between +0.5 and −0.5 on x, which drives the level above
        // 0.9.
        repeat(50) {
            now += 10_000_000L
            detector.update(floatArrayOf(if (it % 2 == 0) 0.5f else -0.5f, 0f, 0f), now)
        }
        assertTrue(detector.level > 0.9f)
        assertTrue(detector.x != 0f)
        val level = detector.level
        // A reading stamped before the last one is ignored, so even a large value leaves the level
        // unchanged.
        detector.update(floatArrayOf(3f, 3f, 3f), now - 1)
        assertEquals(level, detector.level)
        // After a 600 ms gap the detector restarts from zero.
        detector.update(floatArrayOf(0.5f, 0f, 0f), now + 600_000_000L)
        assertEquals(0f, detector.level)

        val steady = TremorDetector(0.2f, 0.02f)
        // A constant 0.4 has no oscillation, so the level stays near zero.
        repeat(50) { steady.update(floatArrayOf(0.4f, 0f, 0f), 1_000_000L + it * 10_000_000L) }
        assertEquals(0f, steady.level, 0.01f)
    }
}
