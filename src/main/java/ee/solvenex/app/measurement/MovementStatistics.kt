/*
 * Accumulates time-weighted movement samples into a root-mean-square, a peak and the longest run
 * at or below the steady threshold, then turns them into a `MeasurementResult`.
 */
package ee.solvenex.app.measurement

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class MovementStatistics {
    private var durationNs = 0L
    private var squareIntegral = 0.0
    private var peak = 0.0
    private var streakNs = 0L
    private var longestNs = 0L

    fun add(movement: Double, deltaNs: Long) {
        // Negative or non-finite movement throws, and zero-length intervals add nothing.
        require(movement.isFinite() && movement >= 0 && deltaNs >= 0)
        if (deltaNs == 0L) return
        durationNs += deltaNs
        squareIntegral += movement * movement * deltaNs
        peak = max(peak, movement)
        streakNs = if (movement <= MeasurementConfig.STEADY_STREAK_THRESHOLD) streakNs + deltaNs else 0L
        longestNs = max(longestNs, streakNs)
    }

    fun result(): MeasurementResult {
        require(durationNs > 0L)
        // For example, movement 2 for 1 s and 0 for 3 s gives sqrt(4e9 / 4e9) = 1.
        val rms = sqrt(squareIntegral / durationNs)
        val peakPenalty = max(0.0, peak - MeasurementConfig.PEAK_THRESHOLD) * MeasurementConfig.PEAK_WEIGHT
        val combined = (rms * MeasurementConfig.MOVEMENT_SCALE).pow(MeasurementConfig.SCORE_EXPONENT) + peakPenalty
        // The combined value is squared because `fromMeanSquare` takes a mean square; the streak
        // is reported in whole milliseconds.
        return MeasurementResult(StabilityScore.fromMeanSquare(combined * combined), longestNs / 1_000_000L)
    }
}
