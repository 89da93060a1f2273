/*
 * Holds display tuning constants and two mappings: one limits visual stress by movement, and the
 * other scales by remaining time.
 */
package ee.solvenex.app.ui

import kotlin.math.max

internal object EyePolish {
	const val GAZE_RESPONSE_MS = 120
	const val IDLE_TILT_PANIC_CAP = 0.72f
	const val HIGH_TREMOR_ASYMMETRY = 0.16f

	fun displayStress(
		visualStress: Float,
		movementStress: Float,
		tremor: Float,
	): Float {
		val movementFloor = (max(movementStress, tremor) / 0.65f).coerceIn(0f, 1f)
		// The upper bound rises from 0.72 with no movement to 1 at 0.65, so movement 0.325 gives
		// 0.86.
		return visualStress.coerceIn(0f, IDLE_TILT_PANIC_CAP + movementFloor * (1f - IDLE_TILT_PANIC_CAP))
	}

	// Scale grows in steps over the last three seconds of the remaining time.
	fun endScale(remainingMs: Long): Float = when {
		remainingMs > 3_000L -> 1f
		// A remaining time of 2500 ms gives 1.03 + 0.5 × 0.03 = 1.045.
		remainingMs > 2_000L -> 1.03f + (3_000L - remainingMs) / 1_000f * 0.03f
		remainingMs > 1_000L -> 1.06f + (2_000L - remainingMs) / 1_000f * 0.04f
		else -> 1.10f + (1_000L - remainingMs.coerceAtLeast(0L)) / 1_000f * 0.02f
	}
}
