/*
 * Per-sensor noise thresholds, defaulting to the configured floors.
 */
package ee.solvenex.app.measurement

data class NoiseFloor(val gyro: Double = MeasurementConfig.GYRO_NOISE_FLOOR, val acceleration: Double = MeasurementConfig.ACCEL_NOISE_FLOOR)
