/*
 * Converts gyroscope and optional linear-acceleration magnitudes into one movement value, and maps
 * a mean-square movement into a 0–100 score. movement subtracts the noise floor from each input
 * and passes what remains to rawMovement, which scales each magnitude by its penalty scale and
 * combines them. fromMeanSquare works on its own and expects a square of movement that has already
 * been averaged.
 */
package ee.solvenex.app.measurement

import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Human-readable wrapper around the objective physical measurements.
 *
 * Turns gyroscope and acceleration magnitudes into a movement value and a
 * 0–100 score.
 */
object StabilityScore {
    private const val GYRO_PENALTY_SCALE = 0.5
    private const val ACCELERATION_PENALTY_SCALE = 1.5
    private const val GYRO_WEIGHT = 1.0
    private const val ACCELERATION_WEIGHT = 1.0

    fun movement(
        gyroMagnitude: Double,
        accelerationMagnitude: Double?,
        floor: NoiseFloor = NoiseFloor()
    ): Double {
        // Readings below the floor count as zero movement rather than negative movement.
        val steadyGyro = (gyroMagnitude - floor.gyro).coerceAtLeast(0.0)
        val steadyAcceleration = accelerationMagnitude?.let {
            (it - floor.acceleration).coerceAtLeast(0.0)
        }
        return rawMovement(steadyGyro, steadyAcceleration)
    }

    fun rawMovement(gyroMagnitude: Double, accelerationMagnitude: Double?): Double {
        require(gyroMagnitude.isFinite() && gyroMagnitude >= 0.0)
        require(accelerationMagnitude == null || accelerationMagnitude.isFinite() && accelerationMagnitude >= 0.0)

        val gyroPenalty = gyroMagnitude / GYRO_PENALTY_SCALE
        // Without acceleration, only the gyro penalty is returned. With acceleration, equal
        // weights give the root mean square: gyro 0.5 and acceleration 3.0 give penalties 1 and 2,
        // so the result is sqrt((1+4)/2), about 1.58.
        return if (accelerationMagnitude == null) {
            gyroPenalty
        } else {
            val linearPenalty = accelerationMagnitude / ACCELERATION_PENALTY_SCALE
            val weightedMean =
                (GYRO_WEIGHT * gyroPenalty * gyroPenalty + ACCELERATION_WEIGHT * linearPenalty * linearPenalty) /
                    (GYRO_WEIGHT + ACCELERATION_WEIGHT)
            sqrt(weightedMean)
        }
    }

    fun fromMeanSquare(meanSquare: Double): Int {
        require(meanSquare.isFinite() && meanSquare >= 0.0)
        // A mean square of zero yields 100, and larger values decay exponentially toward 0.
        return (100.0 * exp(-MeasurementConfig.SCORE_SENSITIVITY * sqrt(meanSquare))).roundToInt().coerceIn(0, 100)
    }
}
