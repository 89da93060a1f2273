/*
 * Gathers fixed tuning values for measurement. Times are in milliseconds, selectable test lengths
 * are in seconds, and the rest are references, weights, noise floors, scoring, drift and peak
 * constants.
 */
package ee.solvenex.app.measurement

object MeasurementConfig {
    const val TEST_DURATION_MS = 10_000L
    const val PREPARATION_MS = 3_000L
    const val UI_INTERVAL_MS = 50L
    /**
     * This is a plain val because const allows only primitives and strings.
     */
    val DURATIONS_SECONDS = listOf(10, 15, 20)
    const val CALIBRATION_MIN_SAMPLES = 30

    const val GYROSCOPE_REFERENCE = 0.5
    const val ACCELERATION_REFERENCE = 1.5
    const val GYRO_WEIGHT = 1.0
    const val ACCEL_WEIGHT = 1.0
    const val GYRO_NOISE_FLOOR = 0.02
    const val ACCEL_NOISE_FLOOR = 0.10
    const val SCORE_EXPONENT = 1.0
    const val SCORE_SENSITIVITY = 1.5

    const val MOVEMENT_SCALE = 1.0
    const val STEADY_STREAK_THRESHOLD = 0.12
    const val CALIBRATION_MAX_GAIN = 1.5

    const val DRIFT_REFERENCE_DEGREES = 25.0
    const val DRIFT_FREE_DEGREES = 1.5

    const val PEAK_THRESHOLD = 0.4
    const val PEAK_WEIGHT = 0.12
    const val SENSOR_TIMEOUT_MS = 1_000L
}
