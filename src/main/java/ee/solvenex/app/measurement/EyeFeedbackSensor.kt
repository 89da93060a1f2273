/*
 * Turns Android motion sensors into a stream of EyeFeedback values, delivered about every 33 ms on
 * the main thread. start registers listeners for gravity (or the raw accelerometer if gravity is
 * unavailable), gyroscope, linear acceleration and rotation vector on a main-looper handler, so
 * sensor callbacks and the publish loop share fields without locking. onSensorChanged only stores
 * the latest smoothed gravity, motion magnitudes, tremor state and timestamps. publish reads those
 * fields, treats any source silent for half a second as absent, and combines tilt, movement and
 * tremor into one feedback object. captureReference needs fresh readings, so it only succeeds
 * after start, and stop clears every reading and reference.
 */
package ee.solvenex.app.measurement

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import ee.solvenex.app.game.RelativeTilt
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt

class EyeFeedbackSensor(context: Context) : SensorEventListener {
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val gyroscope = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val gravitySensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
    private val linearSensor = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    /**
     * The game rotation vector is preferred, with the plain rotation vector as a fallback; the
     * result is null when the device has neither.
     */
    private val rotationSensor =
        manager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
            ?: manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    /**
     * Passing this handler to registerListener puts sensor events on the main thread, the same
     * thread that runs publish.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the latest low-pass filtered gravity vector from either the gravity sensor or the
     * accelerometer, and is zeroed by stop.
     */
    private val gravity = FloatArray(3)

    private val reference = RelativeOrientation()
    private val rotationReference = RotationReference()
    /**
     * Selects which reference drives tilt: true only after a successful rotation-vector capture,
     * otherwise the gravity-based reference is used.
     */
    private var useRotationReference = false
    private val gyroTremor = TremorDetector(EyeFeedbackConfig.TREMOR_GYRO_REFERENCE, 0.02f)
    private val accelTremor = TremorDetector(EyeFeedbackConfig.TREMOR_ACCEL_REFERENCE, 0.1f)

    private var callback: ((EyeFeedback) -> Unit)? = null
    private var usingGravitySensor = false
    private var displayRotation = 0
    private var lastAccelerationNs = 0L
    private var lastGyroscopeNs = 0L
    private var lastLinearNs = 0L
    private var lastRotationNs = 0L
    /**
     * Used to work out the real time between two publish runs, which smoothStress needs.
     */
    private var lastPublishNs = 0L
    private var rotationMotion = 0f
    private var accelerationMotion = 0f
    /**
     * Carries the smoothed movement stress from one publish run to the next.
     */
    private var filteredStress = 0f

    /**
     * Each reference is captured only if its sensor reported within the last 0.5 s, and the
     * short-circuit means a stale sensor's capture is never called. Both captures are attempted
     * independently. useRotationReference takes the rotation result even when that result is
     * false, so a failed rotation capture falls back to gravity. The method returns true if either
     * capture worked.
     */
    fun captureReference(): Boolean {
        val now = SystemClock.elapsedRealtimeNanos()
        val capturedAcceleration = lastAccelerationNs != 0L &&
            now - lastAccelerationNs < 500_000_000L &&
            reference.capture(gravity)
        val capturedRotation = lastRotationNs != 0L &&
            now - lastRotationNs < 500_000_000L &&
            rotationReference.capture()
        useRotationReference = capturedRotation
        return capturedAcceleration || capturedRotation
    }

    /**
     * Unlike stop, this keeps the listeners, callback and readings, and only drops both
     * references.
     */
    fun clearReference() {
        reference.reset()
        rotationReference.clearReference()
        useRotationReference = false
    }

    fun relativeTiltDegrees(): Double = if (useRotationReference) {
        rotationReference.deviationDegrees().toDouble()
    } else {
        reference.deviationDegrees(gravity).toDouble()
    }

    /**
     * Returns null when the selected source has not reported for more than 0.5 s, or when the
     * rotation reference yields no components.
     */
    fun followTilt(): RelativeTilt? {
        val now = SystemClock.elapsedRealtimeNanos()
        val components = if (useRotationReference) {
            if (lastRotationNs == 0L || now - lastRotationNs > 500_000_000L) return null
            rotationReference.components() ?: return null
        } else {
            if (lastAccelerationNs == 0L || now - lastAccelerationNs > 500_000_000L) return null
            reference.components(gravity)
        }
        return RelativeTilt.fromComponents(
            gx = components[0],
            gy = components[1],
            gz = components[2],
            rotation = displayRotation,
        )
    }

    /**
     * Calling stop first keeps a repeated start from registering listeners twice or inheriting old
     * readings and references.
     */
    fun start(rotation: Int, onFeedback: (EyeFeedback) -> Unit) {
        stop()
        displayRotation = rotation
        callback = onFeedback
        // registerListener reports success as a Boolean, and a missing gravity sensor counts as
        // false.
        usingGravitySensor = gravitySensor?.let {
            manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME, handler)
        } ?: false
        // The raw accelerometer is only a fallback, so the two never both write into gravity.
        if (!usingGravitySensor) {
            accelerometer?.let {
                manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME, handler)
            }
        }
        gyroscope?.let {
            manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME, handler)
        }
        linearSensor?.let {
            manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME, handler)
        }
        rotationSensor?.let {
            manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME, handler)
        }
        // Seeding this value keeps the first smoothing interval close to zero instead of counting
        // from boot.
        lastPublishNs = SystemClock.elapsedRealtimeNanos()
        handler.post(publish)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Drops events that arrive before start or after stop has cleared the callback.
        if (callback == null) return
        if (event.values.size < 3) return
        // Every branch below reads three components, so events that are short or hold NaN or
        // infinite values are skipped.
        if (!event.values[0].isFinite() || !event.values[1].isFinite() || !event.values[2].isFinite()) return

        when (event.sensor.type) {
            Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR -> {
                rotationReference.update(event.values, event.timestamp)
                lastRotationNs = event.timestamp
            }
            Sensor.TYPE_GRAVITY,
            Sensor.TYPE_ACCELEROMETER,
            -> {
                if (!usingGravitySensor && event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    // Events whose timestamp is equal to or older than the last one are ignored,
                    // which keeps dt positive.
                    if (event.timestamp <= lastAccelerationNs) return
                    val dt = (event.timestamp - lastAccelerationNs) / 1_000_000_000f
                    // The first sample, or one after a gap longer than 0.5 s, replaces the filter
                    // state rather than blending into stale data.
                    if (lastAccelerationNs == 0L || dt > 0.5f) {
                        event.values.copyInto(gravity, endIndex = 3)
                    } else {
                        // This is exponential smoothing that depends on time: when dt equals
                        // GRAVITY_FILTER_SECONDS, alpha is 1 − e⁻¹ ≈ 0.63, and shorter gaps give
                        // proportionally smaller steps.
                        val alpha = 1f - exp(-dt / EyeFeedbackConfig.GRAVITY_FILTER_SECONDS)
                        for (index in 0 until 3) {
                            gravity[index] += (event.values[index] - gravity[index]) * alpha
                        }
                    }
                    lastAccelerationNs = event.timestamp
                } else if (event.sensor.type == Sensor.TYPE_GRAVITY) {
                    if (event.timestamp <= lastAccelerationNs) return
                    val dt = (event.timestamp - lastAccelerationNs) / 1_000_000_000f
                    if (lastAccelerationNs == 0L || dt > 0.5f) {
                        event.values.copyInto(gravity, endIndex = 3)
                    } else {
                        val alpha = 1f - exp(-dt / EyeFeedbackConfig.GRAVITY_FILTER_SECONDS)
                        for (index in 0 until 3) {
                            gravity[index] += (event.values[index] - gravity[index]) * alpha
                        }
                    }
                    lastAccelerationNs = event.timestamp
                }
            }
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                accelTremor.update(event.values, event.timestamp)
                // The sum is taken in Double to get the vector length, so (3, 4, 0) gives 5.
                accelerationMotion = sqrt((0 until 3).fold(0.0) { sum, index ->
                    sum + event.values[index].toDouble() * event.values[index]
                }).toFloat()
                lastLinearNs = event.timestamp
            }
            Sensor.TYPE_GYROSCOPE -> {
                gyroTremor.update(event.values, event.timestamp)
                // The same vector length is taken for angular speed, so (0.3, 0.4, 0) gives 0.5.
                rotationMotion = sqrt((0 until 3).fold(0.0) { sum, index ->
                    sum + event.values[index].toDouble() * event.values[index]
                }).toFloat()
                lastGyroscopeNs = event.timestamp
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /**
     * Removing the pending publish first means no feedback is sent once stop begins. The
     * references are also cleared, so a fresh capture is needed after the next start.
     */
    fun stop() {
        handler.removeCallbacks(publish)
        manager.unregisterListener(this)
        callback = null
        lastAccelerationNs = 0L
        lastGyroscopeNs = 0L
        lastLinearNs = 0L
        lastPublishNs = 0L
        filteredStress = 0f
        gyroTremor.reset()
        accelTremor.reset()
        usingGravitySensor = false
        gravity.fill(0f)
        reference.reset()
        rotationReference.reset()
        useRotationReference = false
        lastRotationNs = 0L
        rotationMotion = 0f
        accelerationMotion = 0f
    }

    /**
     * Reschedules itself every 33 ms while a callback exists. Returning early when the callback is
     * null ends the loop without reposting.
     */
    private val publish = object : Runnable {
        override fun run() {
            val currentCallback = callback ?: return
            val now = SystemClock.elapsedRealtimeNanos()
            // Each source counts as alive only if it reported within 0.5 s, and a stale source
            // contributes zero.
            val accelerationAlive = lastAccelerationNs != 0L && now - lastAccelerationNs < 500_000_000L
            val gyroAlive = lastGyroscopeNs != 0L &&
                now - lastGyroscopeNs < 500_000_000L
            val linearAlive = lastLinearNs != 0L &&
                now - lastLinearNs < 500_000_000L
            val movementStress = EyeFeedbackMath.movementStress(
                gyroMagnitude = if (gyroAlive) rotationMotion else 0f,
                linearMagnitude = if (linearAlive) accelerationMotion else 0f,
            )
            val rotationAlive = lastRotationNs != 0L && now - lastRotationNs < 500_000_000L
            val components = if (useRotationReference && rotationAlive) {
                // When the rotation reference yields no components, the gravity reference is used
                // instead.
                rotationReference.components() ?: reference.components(gravity)
            } else {
                reference.components(gravity)
            }
            // When no orientation source is alive, forward, side and tilt angle fall back to zero
            // instead of using stale data.
            val hasMotionReference = accelerationAlive || (useRotationReference && rotationAlive)
            val forward = if (hasMotionReference) components[0] else 0f
            val side = if (hasMotionReference) components[1] else 0f
            val tiltAngle = if (hasMotionReference) relativeTiltDegrees().toFloat() else 0f
            // This is a linear ramp: an angle halfway between TILT_STRESS_START_DEGREES and
            // TILT_STRESS_MAX_DEGREES gives 0.5, and angles outside that range clamp to 0 or 1.
            val tiltStress = if (useRotationReference) {
                ((tiltAngle - EyeFeedbackConfig.TILT_STRESS_START_DEGREES) /
                    (EyeFeedbackConfig.TILT_STRESS_MAX_DEGREES - EyeFeedbackConfig.TILT_STRESS_START_DEGREES)).coerceIn(0f, 1f)
            } else if (accelerationAlive) {
                EyeFeedbackMath.tiltStress(forward, side, components[2])
            } else {
                0f
            }

            val gyroLevel = if (gyroAlive) gyroTremor.level else 0f
            val accelLevel = if (linearAlive) accelTremor.level else 0f
            val tremorLevel = max(gyroLevel, accelLevel)
            // The twitch offsets come from the stronger detector, and a tie goes to the gyroscope.
            val activeTremor = if (gyroLevel >= accelLevel) gyroTremor else accelTremor
            filteredStress = EyeFeedbackMath.smoothStress(
                previous = filteredStress,
                target = movementStress,
                seconds = (now - lastPublishNs) / 1_000_000_000f,
            )
            // This is updated only after smoothing, so the next run measures the full gap since
            // this one.
            lastPublishNs = now

            val base = EyeFeedbackMath.calculate(
                gx = forward,
                gy = side,
                rotation = displayRotation,
                movement = filteredStress,
            )
            // A stale linear sensor is passed as null rather than zero, while a stale gyroscope is
            // passed as 0.0.
            val rawMovement = StabilityScore.rawMovement(
                if (gyroAlive) rotationMotion.toDouble() else 0.0,
                if (linearAlive) accelerationMotion.toDouble() else null,
            )
            val movementScore = StabilityScore.movement(
                gyroMagnitude = if (gyroAlive) rotationMotion.toDouble() else 0.0,
                accelerationMagnitude = if (linearAlive) accelerationMotion.toDouble() else null,
            )
            // visualStress is the largest of tiltStress, filteredStress × 1.6 and tremor × 1.3,
            // clamped to 1. For example, a tremor of 0.8 gives 1.04, which is clamped to 1.
            currentCallback(
                base.copy(
                    tiltStress = tiltStress,
                    tremorLevel = tremorLevel,
                    twitchX = if (tremorLevel > 0f) activeTremor.x else 0f,
                    twitchY = if (tremorLevel > 0f) activeTremor.y else 0f,
                    rawMovement = rawMovement,
                    effectiveMovement = movementScore,
                    tiltMagnitude = tiltAngle,
                    visualStress = maxOf(
                        tiltStress,
                        maxOf(
                            filteredStress * EyeFeedbackConfig.STRESS_VISUAL_GAIN,
                            tremorLevel * EyeFeedbackConfig.TREMOR_VISUAL_GAIN,
                        ),
                    ).coerceIn(0f, 1f),
                ),
            )
            // Reposting happens only after a full run, so a slow callback stretches the period
            // beyond 33 ms.
            handler.postDelayed(this, 33L)
        }
    }
}
