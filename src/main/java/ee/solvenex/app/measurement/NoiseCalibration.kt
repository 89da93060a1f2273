/*
 * Samples idle magnitudes per sensor and derives a `NoiseFloor` from them. Any invalid reading, or
 * one above three times the default floor, marks the device as moved. Both floors then fall back
 * to their defaults.
 */
package ee.solvenex.app.measurement

class NoiseCalibration {
    private var gyro = mutableListOf<Double>()
    private var acceleration = mutableListOf<Double>()
    private var moved = false

    fun observe(value: Double, gyroscope: Boolean) {
        if (!value.isFinite() || value < 0) { moved = true; return }
        if (value > (if (gyroscope) MeasurementConfig.GYRO_NOISE_FLOOR else MeasurementConfig.ACCEL_NOISE_FLOOR) * 3.0) moved = true
        val values = if (gyroscope) gyro else acceleration
        // Keeps only the first 300 samples per sensor, though later readings can still set
        // `moved`.
        if (values.size < 300) values.add(value)
    }

    fun finish(): NoiseFloor {
        // 95th percentile with a 10% margin, kept between the default floor and 1.5 times it.
        fun floor(values: List<Double>, fallback: Double): Double {
            if (moved || values.size < MeasurementConfig.CALIBRATION_MIN_SAMPLES) return fallback
            val sorted = values.sorted()
            // With 300 samples the index is (299 * 0.95).toInt() = 284, the 285th smallest value.
            return (sorted[((sorted.size - 1) * 0.95).toInt()] * 1.1).coerceIn(fallback, fallback * MeasurementConfig.CALIBRATION_MAX_GAIN)
        }
        return NoiseFloor(floor(gyro, MeasurementConfig.GYRO_NOISE_FLOOR), floor(acceleration, MeasurementConfig.ACCEL_NOISE_FLOOR))
    }
}
