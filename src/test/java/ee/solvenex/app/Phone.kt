package ee.solvenex.app

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import ee.solvenex.app.game.GameMode
import ee.solvenex.app.scores.CompetitionSession
import ee.solvenex.app.scores.ScoreEntry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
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
        // Frames run at once and keep the clock where the test puts it.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        // Each test is a new process for the app: androidx's factory keeps the first Application,
        // and the session's scores live as long as the JVM.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        CompetitionSession.scores.let {
            ReflectionHelpers.setField(it, "history", emptyList<ScoreEntry>())
            ReflectionHelpers.setField(it, "personalBests", emptyList<ScoreEntry>())
            ReflectionHelpers.getField<MutableMap<*, *>>(it, "modeBests").clear()
            it.selectedMode = GameMode.STEADY
        }
        sensors.forEach { shadowOf(manager).addSensor(it) }
    }

    fun launch(): Phone {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        hold(100)
        return this
    }

    /** A new activity after the old one is gone, as at the next launch in the same process. */
    fun relaunch() {
        controller.pause().stop().destroy()
        launch()
    }

    val listeners get() = shadowOf(manager).listeners

    fun failListeners() = shadowOf(manager).setForceListenersToFail(true)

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

    /** Starts a round and holds the phone through the countdown and the given seconds. */
    fun play(seconds: Int) {
        tap("Start")
        hold(3_000L + seconds * 1_000L + 200L)
    }

    fun shows(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Every text on the screen, in the order of the layout. */
    fun texts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return texts
    }

    fun score(): Int = texts().dropWhile { it != "Your score" }[1].toInt()

    fun typeName(name: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        hold(20)
    }

    val name: String get() = compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    fun tap(text: String) {
        compose.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()
        hold(20)
    }
}
