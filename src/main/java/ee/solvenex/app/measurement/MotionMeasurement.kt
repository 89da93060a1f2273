/*
 * Measures how still the device is held over a timed window. Gyroscope and, if present,
 * linear-acceleration magnitudes arrive on the main thread, and `tick` polls the same state from
 * there. `prepare` registers the sensors and starts `tick` as a watchdog while idle readings
 * calibrate the noise floor. `begin` freezes that floor and opens the scoring window; `tick` then
 * integrates movement into `MovementStatistics`, reports progress and delivers the result. Every
 * failure goes through `fail`, which stops everything before the error callback runs.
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
import kotlin.math.hypot
import kotlin.math.sqrt

class MotionMeasurement(context: Context) : SensorEventListener {
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gyro: Sensor? = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val linear: Sensor? = manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    /**
     * Sensor events are registered on this handler and `tick` is posted to it, so all the shared
     * fields below are read and written on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var statistics = MovementStatistics()
    private var calibration = NoiseCalibration()
    /**
     * Stays at the configured defaults until `begin` replaces it with the calibrated floor, and
     * `prepare` resets it again.
     */
    var noiseFloor = NoiseFloor()
        private set
    private var running = false
    private var scoring = false
    /**
     * Set by `prepare` and again by `begin`; sensor events stamped earlier are dropped, and it is
     * the timeout base until a sensor first reports.
     */
    private var startedNs = 0L
    private var durationMs = MeasurementConfig.TEST_DURATION_MS
    /**
     * The time up to which movement has already been accumulated; `integrate` always moves it
     * forward to the clamped now.
     */
    private var integratedNs = 0L
    /**
     * The timestamp of the latest event per sensor; 0 means no reading yet, which `ready` and the
     * watchdog rely on.
     */
    private var gyroNs = 0L
    private var linearNs = 0L
    /**
     * The time actually added to statistics; if it is still zero at the window's end, the run
     * fails.
     */
    private var measuredNs = 0L
    private var gyroValue = 0.0
    private var linearValue = 0.0
    private var onUpdate: ((Long, Double, Double) -> Unit)? = null
    private var onComplete: ((MeasurementResult) -> Unit)? = null
    private var onError: ((String) -> Unit)? = null
    private var orientationDeviation: () -> Double = { 0.0 }

    val hasGyroscope: Boolean get() = gyro != null
    val hasLinearAcceleration: Boolean get() = linear != null

    /**
     * Returns false, after the error callback has run, when the gyroscope is missing or a listener
     * cannot register; the `stop` call first clears any previous run.
     */
    fun prepare(error: (String) -> Unit): Boolean {
        stop()
        onError = error
        calibration = NoiseCalibration()
        noiseFloor = NoiseFloor()
        gyroNs = 0L
        linearNs = 0L
        measuredNs = 0L
        gyroValue = 0.0
        linearValue = 0.0
        startedNs = SystemClock.elapsedRealtimeNanos()
        integratedNs = startedNs
        running = true
        val gyroscope = gyro
        if (gyroscope == null || !manager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME, handler)) {
            fail("A working gyroscope is required for this test.")
            return false
        }
        // Linear acceleration is optional; without it, scoring passes null and uses the gyroscope
        // alone.
        linear?.let { sensor ->
            if (!manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, handler)) {
                fail("The linear acceleration sensor could not start. Please try again.")
                return false
            }
        }
        // Starts the watchdog at once, so sensor silence is caught during calibration too.
        handler.post(tick)
        return true
    }

    /**
     * Needs a running `prepare` and at least one event from each available sensor; `duration` is
     * in milliseconds and the window restarts from now.
     */
    fun begin(
        duration: Long,
        deviation: () -> Double,
        update: (Long, Double, Double) -> Unit,
        complete: (MeasurementResult) -> Unit,
    ): Boolean {
        if (!running || !ready) {
            fail("Sensors are not ready. Please try again.")
            return false
        }
        durationMs = duration
        orientationDeviation = deviation
        // Calibration stops here, because `onSensorChanged` only feeds `observe` while not
        // scoring.
        noiseFloor = calibration.finish()
        statistics = MovementStatistics()
        measuredNs = 0L
        startedNs = SystemClock.elapsedRealtimeNanos()
        integratedNs = startedNs
        onUpdate = update
        onComplete = complete
        scoring = true
        return true
    }

    /**
     * For example, a 10 000 ms duration puts the end 10_000_000_000 ns after `startedNs`.
     */
    private val endNs: Long get() = startedNs + durationMs * 1_000_000L
    private val ready: Boolean get() = gyroNs != 0L && (linear == null || linearNs != 0L)

    // Combines sensor movement with the tilt beyond a 1.5 degree tolerance; a non-finite tilt counts as none.
    private fun movement(): Double = hypot(
        StabilityScore.movement(gyroValue, if (linear != null) linearValue else null, noiseFloor),
        ((orientationDeviation() - MeasurementConfig.DRIFT_FREE_DEGREES).coerceAtLeast(0.0) / MeasurementConfig.DRIFT_REFERENCE_DEGREES).takeIf { it.isFinite() } ?: 0.0,
    )

    /**
     * Holds the latest movement constant over the interval since the previous call, clamped to the
     * window end. For example, integratedNs at 100 ms and now at 116 ms adds one sample weighted
     * 16_000_000 ns. Intervals before `ready` are skipped, but the mark still advances, so they
     * are never counted later.
     */
    private fun integrate(nowNs: Long) {
        val now = nowNs.coerceAtMost(endNs)
        if (ready && now > integratedNs) {
            val delta = now - integratedNs
            statistics.add(movement(), delta)
            measuredNs += delta
        }
        integratedNs = now
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!running || event.timestamp < startedNs) return
        val now = SystemClock.elapsedRealtimeNanos()
        // Events after the window end are ignored, so the readings stay frozen until `tick` closes
        // the run.
        if (scoring && now >= endNs) return
        // Integrating before storing the new reading weights the elapsed interval with the values
        // that held during it.
        if (scoring) integrate(now)
        // The magnitude of the first three axes; for example, (3, 4, 0) gives 5.
        val value = sqrt(event.values.take(3).sumOf { it.toDouble() * it.toDouble() })
        if (!value.isFinite()) return fail("Invalid sensor reading. Please try again.")
        if (!scoring) calibration.observe(value, event.sensor.type == Sensor.TYPE_GYROSCOPE)
        when (event.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> {
                gyroValue = value
                gyroNs = event.timestamp
            }
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                linearValue = value
                linearNs = event.timestamp
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val now = SystemClock.elapsedRealtimeNanos()
            // Silence is measured from the last event, or from `startedNs` if there is none yet;
            // `begin` resets that base.
            if (now - (gyroNs.takeIf { it != 0L } ?: startedNs) > MeasurementConfig.SENSOR_TIMEOUT_MS * 1_000_000L) return fail("Sensor readings stopped. Please try again.")
            if (linear != null && now - (linearNs.takeIf { it != 0L } ?: startedNs) > MeasurementConfig.SENSOR_TIMEOUT_MS * 1_000_000L) return fail("Sensor readings stopped. Please try again.")
            if (!scoring) {
                handler.postDelayed(this, MeasurementConfig.UI_INTERVAL_MS)
                return
            }
            integrate(now)
            // The remaining time is in whole milliseconds and truncated; for example,
            // 2_499_999_999 ns left reports 2499.
            onUpdate?.invoke(
                ((endNs - now) / 1_000_000L).coerceAtLeast(0L),
                movement(),
                StabilityScore.rawMovement(gyroValue, if (linear != null) linearValue else null),
            )
            if (now >= endNs) {
                if (!ready || measuredNs == 0L) return fail("No sensor measurements received. Please try again.")
                val result = statistics.result()
                // The callback is read before `stop`, because `stop` nulls it; `fail` uses the
                // same order.
                val callback = onComplete
                stop()
                callback?.invoke(result)
            } else handler.postDelayed(this, MeasurementConfig.UI_INTERVAL_MS)
        }
    }

    private fun fail(message: String) {
        val callback = onError
        stop()
        callback?.invoke(message)
    }

    /**
     * Can be called repeatedly; once `running` is false, any late event or posted tick returns
     * immediately.
     */
    fun stop() {
        running = false
        scoring = false
        orientationDeviation = { 0.0 }
        handler.removeCallbacks(tick)
        manager.unregisterListener(this)
        onUpdate = null
        onComplete = null
        onError = null
    }
}
