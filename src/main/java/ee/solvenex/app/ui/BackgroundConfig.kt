/*
 * Groups compile-time constants for jolt thresholds and durations in one object.
 */
package ee.solvenex.app.ui

object BackgroundConfig {
	const val JOLT_THRESHOLD = 2.5
	const val JOLT_ATTACK_MS = 70
	const val JOLT_RELEASE_MS = 210
	const val JOLT_COOLDOWN_MS = 1_500L
	const val JOLT_REARM_THRESHOLD = 0.8
}
