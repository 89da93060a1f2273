/*
 * Keeps a smoothed unit quaternion from x, y, z (and optional w) input and measures rotation
 * relative to a captured reference. `update` filters each sample into `current`. `capture` copies
 * `current` as the reference. `deviationDegrees` and `components` both use the reference's inverse
 * times `current`, and return 0 or null until both exist. `reset` clears everything;
 * `clearReference` keeps the smoothing state.
 */
package ee.solvenex.app.measurement

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.sqrt

class RotationReference {
    private var current: FloatArray? = null
    private var reference: FloatArray? = null
    private var timestamp = 0L

    fun update(values: FloatArray, now: Long) {
        fun normalize(q: FloatArray): FloatArray? {
            val length = sqrt(q.sumOf { it.toDouble() * it.toDouble() }).toFloat()
            if (length < 0.0001f) return null
            return FloatArray(4) { q[it] / length }
        }
        // Samples with fewer than three values, a non-finite component, or a timestamp that is not
        // newer are dropped.
        if (values.size < 3 || now <= timestamp || values.take(4).any { !it.isFinite() }) return
        // Without a fourth value, w comes from unit length; for example, (0.6, 0, 0) gives w =
        // 0.8.
        val w = if (values.size >= 4) values[3]
        else sqrt((1.0 - values.take(3).sumOf { (it * it).toDouble() }).coerceAtLeast(0.0)).toFloat()
        val next = normalize(floatArrayOf(values[0], values[1], values[2], w)) ?: return
        val previous = current
        val elapsed = (now - timestamp) / 1_000_000_000f
        // The first sample, or any after a gap over 0.5 s, is taken directly instead of smoothed.
        if (previous == null || elapsed > 0.5f) {
            current = next
            timestamp = now
            return
        }
        // Exponential smoothing towards the new rotation, taking the shorter path between the quaternions.
        val sign = if (previous.indices.sumOf { (previous[it] * next[it]).toDouble() } < 0) -1f else 1f
        // The time constant is 0.45 s; for example, a 0.02 s step gives alpha ≈ 1 − exp(−0.0444) ≈
        // 0.043.
        val alpha = 1f - exp(-elapsed / 0.45f)
        // This is a normalized linear blend; if the blend collapses to near zero length, the
        // previous value is kept.
        current = normalize(FloatArray(4) { previous[it] + (next[it] * sign - previous[it]) * alpha }) ?: previous
        timestamp = now
    }

    /**
     * Copying keeps later smoothing from moving the reference.
     */
    fun capture(): Boolean { reference = current?.copyOf(); return reference != null }

    private fun relative(): FloatArray? {
        val c = current ?: return null
        val r = reference ?: return null
        // For a unit quaternion, the conjugate is its inverse, and both inputs were normalized in
        // `update`.
        val inverseX = -r[0]
        val inverseY = -r[1]
        val inverseZ = -r[2]
        val inverseW = r[3]
        return floatArrayOf(
            inverseW * c[0] + inverseX * c[3] + inverseY * c[2] - inverseZ * c[1],
            inverseW * c[1] - inverseX * c[2] + inverseY * c[3] + inverseZ * c[0],
            inverseW * c[2] + inverseX * c[1] - inverseY * c[0] + inverseZ * c[3],
            inverseW * c[3] - inverseX * c[0] - inverseY * c[1] - inverseZ * c[2],
        )
    }

    fun deviationDegrees(): Float {
        val q = relative() ?: return 0f
        // Using |w| gives q and −q the same angle; for example, w ≈ 0.966 gives 2 · 15° = 30°.
        val angle = 2f * acos(abs(q[3]).coerceIn(0f, 1f))
        return Math.toDegrees(angle.toDouble()).toFloat()
    }

    fun components(): FloatArray? {
        val q = relative() ?: return null
        // The third row of the relative rotation matrix, which is (0, 0, 1) at zero deviation.
        val gravity = floatArrayOf(
            2f * (q[0] * q[2] - q[3] * q[1]),
            2f * (q[1] * q[2] + q[3] * q[0]),
            1f - 2f * (q[0] * q[0] + q[1] * q[1]),
        )
        return FloatArray(3) { gravity[it] * EyeFeedbackMath.GRAVITY }
    }

    fun reset() { current = null; reference = null; timestamp = 0L }
    fun clearReference() { reference = null }
}
