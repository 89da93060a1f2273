package ee.solvenex.app.measurement

import kotlin.math.exp
import kotlin.math.sqrt

/**
 * The measurement device is not stationary, so every sensor sample is separated into
 * a slow voluntary movement and a faster residual oscillation. Smoothing is based on
 * elapsed sensor time instead of a fixed sample count, and direction is derived directly
 * from the filtered x/y axes.
 */
class TremorDetector(private val reference: Float, private val noiseFloor: Float) {
    var level = 0f
        private set
    var x = 0f
        private set
    var y = 0f
        private set

    private val slow = FloatArray(3)
    private var timestamp = 0L

    fun update(values: FloatArray, now: Long) {
        // Samples with fewer than three axes or a non-finite value are dropped without changing
        // any state.
        if (values.size < 3 || values.take(3).any { !it.isFinite() }) return
        // Non-increasing timestamps are dropped, so dt is always positive below.
        if (now <= timestamp) return
        val dt = (now - timestamp) / 1_000_000_000f
        // The first sample, or one after a gap over 0.5 s, reseeds the slow filter and zeroes the
        // outputs instead of producing a reading.
        if (timestamp == 0L || dt > 0.5f) {
            values.copyInto(slow, 0, 0, 3)
            level = 0f; x = 0f; y = 0f
            timestamp = now
            return
        }

        // Time-based smoothing: at a 10 ms step, alpha = 1 − e^(−0.01/0.08) ≈ 0.118.
        val slowAlpha = 1f - exp(-dt / SLOW_TIME_CONSTANT_S)
        val residual = FloatArray(3)
        for (i in 0..2) {
            slow[i] += (values[i] - slow[i]) * slowAlpha
            residual[i] = values[i] - slow[i]
        }
        val magnitude = sqrt(residual.sumOf { it.toDouble() * it.toDouble() }.toFloat())
        // The target reaches 1 once magnitude exceeds the noise floor by reference/2.2.
        val target = ((magnitude - noiseFloor).coerceAtLeast(0f) / reference * EyeFeedbackConfig.TREMOR_GAIN).coerceIn(0f, 1f)
        val levelAlpha = 1f - exp(-dt / TREMOR_TIME_CONSTANT_S)
        level += (target - level) * levelAlpha

        // Use X/Y directly; Z is included only as a small deterministic side cue.
        val denominator = magnitude.coerceAtLeast(0.0001f)
        // The denominator floor avoids dividing by zero when the residual is zero, and both axes
        // stay within −1..1.
        x = ((residual[0] + residual[2] * 0.35f) / denominator).coerceIn(-1f, 1f)
        y = ((residual[1] - residual[2] * 0.25f) / denominator).coerceIn(-1f, 1f)
        timestamp = now
    }

    fun reset() {
        slow.fill(0f)
        // A zero timestamp makes the next update reseed instead of smoothing from zeroed values.
        timestamp = 0L
        level = 0f
        x = 0f
        y = 0f
    }

    private companion object {
        const val SLOW_TIME_CONSTANT_S = 0.08f
        const val TREMOR_TIME_CONSTANT_S = 0.035f
    }
}
