package ee.solvenex.app.measurement

/**
 * Defaults equal the fallbacks NoiseCalibration uses when it cannot calibrate.
 */
data class NoiseFloor(val gyro: Double = 0.02, val acceleration: Double = 0.1)
