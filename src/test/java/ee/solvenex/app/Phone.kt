package ee.solvenex.app

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.TimeUnit

val ALL_SENSORS = listOf(
    Sensor.TYPE_GYROSCOPE,
    Sensor.TYPE_LINEAR_ACCELERATION,
    Sensor.TYPE_GRAVITY,
    Sensor.TYPE_GAME_ROTATION_VECTOR,
)

/**
 * A phone as the tests hold it: Robolectric's sensor manager with the given sensors, and
 * MainActivity started on it as Android starts it. Each step of [hold] advances the main looper's
 * clock by 20 ms and then delivers one reading of every sensor, stamped with that clock.
 */
class Phone(private val compose: ComposeTestRule, types: List<Int> = ALL_SENSORS) {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
    private val sensors = types.map { ShadowSensor.newInstance(it) }
    var gyro = FloatArray(3)
    var linear = FloatArray(3)
    var gravity = floatArrayOf(0f, 0f, 9.81f)
    var rotation = floatArrayOf(0f, 0f, 0f, 1f)
    /** Sensor types that stay silent, as a sensor that has stopped. */
    var silent = emptySet<Int>()
    lateinit var controller: ActivityController<MainActivity>

    init {
        // Keeps Compose frames from moving the clock on by themselves.
        ShadowChoreographer.setPaused(true)
        sensors.forEach { shadowOf(manager).addSensor(it) }
    }

    fun launch(): Phone {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        hold(100)
        return this
    }

    fun hold(ms: Long) {
        repeat((ms / 20).toInt()) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            val now = SystemClock.elapsedRealtimeNanos()
            sensors.filter { it.type !in silent }.forEach { sensor ->
                val values = when (sensor.type) {
                    Sensor.TYPE_GYROSCOPE -> gyro
                    Sensor.TYPE_LINEAR_ACCELERATION -> linear
                    Sensor.TYPE_GAME_ROTATION_VECTOR -> rotation
                    else -> gravity
                }
                val event = SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(now).setValues(values.copyOf()).build()
                shadowOf(manager).sendSensorEventToListeners(event, sensor)
            }
        }
        compose.waitForIdle()
    }

    fun shows(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun tap(text: String) {
        compose.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()
        hold(20)
    }
}
