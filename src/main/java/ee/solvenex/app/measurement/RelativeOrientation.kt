/*
 * Measures tilt against a captured gravity direction. `capture` stores the normalized gravity and
 * builds a right/up basis perpendicular to it. `components` projects later gravity onto that
 * basis, scaled by `EyeFeedbackMath.GRAVITY`. `deviationDegrees` gives the angle to the reference.
 * Before `capture` or after `reset`, `components` returns a copy of its input and the deviation is
 * 0.
 */
package ee.solvenex.app.measurement

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

class RelativeOrientation {
    private var reference: FloatArray? = null
    private var right = floatArrayOf(1f, 0f, 0f)
    private var up = floatArrayOf(0f, 1f, 0f)

    private fun dot(a: FloatArray, b: FloatArray) = a.indices.sumOf { (a[it] * b[it]).toDouble() }.toFloat()
    private fun normalized(v: FloatArray): FloatArray? {
        if (v.size != 3 || v.any { !it.isFinite() }) return null
        val length = sqrt(dot(v, v).toDouble()).toFloat()
        // Rejects near-zero vectors, so a missing gravity reading cannot be divided by its length.
        if (length < 0.01f) return null
        return FloatArray(3) { v[it] / length }
    }

    fun capture(gravity: FloatArray): Boolean {
        val r = normalized(gravity) ?: return false
        // The seed must not be nearly parallel to gravity; its part along gravity is then
        // subtracted to leave a perpendicular right axis.
        val seed = if (abs(r[0]) < 0.9f) floatArrayOf(1f, 0f, 0f) else floatArrayOf(0f, 0f, 1f)
        val projection = dot(seed, r)
        val candidate = normalized(FloatArray(3) { seed[it] - r[it] * projection }) ?: return false
        right = candidate
        // The cross product gravity × right completes the basis.
        up = floatArrayOf(r[1] * candidate[2] - r[2] * candidate[1], r[2] * candidate[0] - r[0] * candidate[2], r[0] * candidate[1] - r[1] * candidate[0])
        reference = r
        return true
    }

    fun components(gravity: FloatArray): FloatArray {
        val r = reference ?: return gravity.copyOf()
        val g = normalized(gravity) ?: return floatArrayOf(0f, 0f, EyeFeedbackMath.GRAVITY)
        return floatArrayOf(dot(g, right) * EyeFeedbackMath.GRAVITY, dot(g, up) * EyeFeedbackMath.GRAVITY, dot(g, r) * EyeFeedbackMath.GRAVITY)
    }

    fun deviationDegrees(gravity: FloatArray): Float {
        val r = reference ?: return 0f
        val g = normalized(gravity) ?: return 0f
        // The clamp keeps rounding just past ±1 from making `acos` return NaN.
        return Math.toDegrees(acos(dot(g, r).coerceIn(-1f, 1f)).toDouble()).toFloat()
    }

    fun reset() { reference = null }
}
