/*
 * Plays whole rounds through Phone with scripted sensor readings and checks scoring, the FOLLOW
 * target, fault messages, name handling, the score lists and lifecycle handling. Tests set the
 * gyro, linear or gravity arrays before a hold, so every 20 ms step of that hold delivers those
 * values. A round starts with a 3 s countdown, which is why holds are offset by roughly 3 000 ms.
 * Results are read back from on-screen text through shows, texts and score.
 */
package ee.solvenex.app

import android.content.Context
import android.hardware.Sensor
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import kotlin.math.cos
import kotlin.math.sin

@RunWith(AndroidJUnit4::class)
class RoundTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Infix and binds more tightly than !=, so the flag bit is masked first and the result is then
     * compared with zero.
     */
    private fun screenKeptOn(phone: Phone) =
        phone.controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun steadyRoundScoresAStillPhoneAboveAShakenOne() {
        val phone = Phone(compose).launch()
        // These non-zero readings stay in place for the whole first round, so it is scored as
        // shaken.
        phone.gyro = floatArrayOf(1f, 0.2f, 0f)
        phone.linear = floatArrayOf(2f, 0f, 0.3f)
        phone.tap("Start")
        assertTrue(phone.shows("Hold your phone as still as possible."))
        assertTrue(phone.shows("3"))
        assertTrue(screenKeptOn(phone))
        phone.hold(3_100)
        assertTrue(phone.shows("GO"))
        phone.hold(1_000)
        assertTrue(phone.shows("live movement"))
        // The first text shaped like a number with three decimals is taken as the live movement
        // figure. With these readings it must exceed 0.5.
        assertTrue(phone.texts().first { it.matches(Regex("""\d+\.\d{3}""")) }.toDouble() > 0.5)
        // After Start the holds add up to 3 100 + 1 000 + 9 100 = 13 200 ms, which is past the 10
        // s round. The keep-screen-on flag must be cleared by then.
        phone.hold(9_100)
        assertFalse(screenKeptOn(phone))
        assertTrue(phone.shows("Totally shaken!"))
        val shaken = phone.score()
        phone.tap("Try again")
        phone.gyro = FloatArray(3)
        phone.linear = FloatArray(3)
        phone.play(10)
        assertTrue(phone.shows("Perfect! Not a twitch."))
        // A still phone has to beat the shaken score by more than 50 points.
        assertTrue(phone.score() > shaken + 50)
        assertTrue(phone.shows("Longest steady streak: 10.0 s"))
        assertTrue(phone.shows("New personal best: +", substring = true))
    }

    @Test
    fun followRoundScoresATiltThatFollowsTheArrow() {
        // No rotation-vector sensor is registered, so FOLLOW has to work from the gravity
        // readings.
        val phone = Phone(compose, listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY)).launch()
        phone.tap("FOLLOW")
        phone.tap("Start")
        assertTrue(phone.shows("Tilt toward the arrow. Hold inside the target zone."))
        phone.hold(3_100)
        // Gravity leaning 10° gives a sideways part of 9.81·sin 10° ≈ 1.70 and a downward part of
        // 9.81·cos 10° ≈ 9.66.
        val side = 9.81f * sin(Math.toRadians(10.0)).toFloat()
        val down = 9.81f * cos(Math.toRadians(10.0)).toFloat()
        val arrows = mutableSetOf<String>()
        var onTarget = false
        assertTrue(phone.shows("GO"))
        // 95 steps of 100 ms cover 9.5 s of the round. The final 800 ms hold then carries it past
        // its end.
        repeat(95) {
            if (it == 5) assertTrue(phone.shows(" s left", substring = true))
            // first throws if no arrow is on screen, so an arrow has to be shown for the whole
            // round.
            val arrow = listOf("←", "→", "↑", "↓").first { phone.shows(it) }
            arrows += arrow
            // Each arrow maps to a gravity vector leaning one way: positive x for ←, negative x
            // for →, negative y for ↑ and positive y for ↓.
            phone.gravity = when (arrow) {
                "←" -> floatArrayOf(side, 0f, down)
                "→" -> floatArrayOf(-side, 0f, down)
                "↑" -> floatArrayOf(0f, -side, down)
                else -> floatArrayOf(0f, side, down)
            }
            phone.hold(100)
            onTarget = onTarget || phone.shows("On target!")
        }
        phone.hold(800)
        assertTrue(onTarget)
        // Seeing more than one arrow shows that the target changes during the round.
        assertTrue(arrows.size > 1)
        assertTrue(phone.shows("Longest time on target: ", substring = true))
        // The reading is set once per 100 ms step, after the arrow has already been drawn, yet the
        // score must still reach 85.
        assertTrue(phone.score() >= 85)
    }

    @Test
    fun followWithoutAnOrientationSensorStopsWithAMessage() {
        // Without a gravity or rotation-vector sensor, FOLLOW has nothing to measure orientation
        // from, and the round is expected to stop after the countdown.
        val phone = Phone(compose, listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LINEAR_ACCELERATION)).launch()
        phone.tap("FOLLOW")
        phone.tap("Start")
        phone.hold(3_100)
        assertTrue(phone.shows("FOLLOW needs a working orientation sensor. Try STEADY or BALANCE."))
        assertTrue(phone.shows("Start"))
    }

    @Test
    fun faultsEndTheRoundWithAMessageInTheChosenLanguage() {
        val phone = Phone(compose).launch()
        phone.tap("eesti")
        phone.tap("Alusta")
        phone.hold(4_000)
        // Four seconds into the round, all sensors go silent for 1.2 s, which has to end the round
        // with the stalled-readings message in the chosen language.
        phone.silent = ALL_SENSORS.toSet()
        phone.hold(1_200)
        assertTrue(phone.shows("Andurite näidud katkesid. Proovi uuesti."))
        phone.silent = emptySet()
        // Forcing listener registration to fail makes the next Start be refused with the gyroscope
        // message while the setup screen stays shown.
        phone.failListeners()
        phone.tap("Alusta")
        assertTrue(phone.shows("Selleks testiks on vaja töötavat güroskoopi."))
        assertTrue(phone.shows("Alusta"))
    }

    @Test
    fun tryAgainKeepsTheNameAndNextPlayerClearsIt() {
        val phone = Phone(compose).launch()
        phone.typeName("Mari")
        phone.play(10)
        phone.tap("Try again")
        assertEquals("Mari", phone.name)
        phone.play(10)
        // Next player clears the name, and the relaunch shows that the empty name is stored as
        // well.
        phone.tap("Next player")
        assertEquals("", phone.name)
        phone.relaunch()
        assertEquals("", phone.name)
    }

    @Test
    fun resultsFillRecentAttemptsLeaderboardAndBestLine() {
        // The preferences are seeded with the two legacy score keys best_score and
        // personal_best_ann next to an eye theme. After launch only the theme remains.
        RuntimeEnvironment.getApplication().getSharedPreferences("steady_hand", Context.MODE_PRIVATE).edit()
            .putInt("best_score", 90).putString("personal_best_ann", "Ann").putString("eye_theme", "ROBOT").commit()
        val phone = Phone(compose).launch()
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("steady_hand", Context.MODE_PRIVATE).all.keys
        assertEquals(setOf("eye_theme"), stored)
        phone.typeName("Ann")
        phone.play(10)
        phone.tap("Next player")
        phone.typeName("Bob")
        // Bob plays with a rotating gyro reading, so he scores below Ann's 100.
        phone.gyro = floatArrayOf(1f, 0.2f, 0f)
        phone.play(10)
        phone.tap("Try again")
        assertTrue(phone.shows("Best: Ann — 100"))
        val texts = phone.texts()
        val leaderboard = texts.dropWhile { it != "Leaderboard · STEADY" }
        val recent = texts.dropWhile { it != "Recent attempts" }
        // dropWhile keeps the texts from each heading onward. The leaderboard lists by score, so
        // Ann comes first, and recent attempts list newest first, so Bob comes first.
        assertTrue(leaderboard.indexOf("Ann") < leaderboard.indexOf("Bob"))
        assertTrue(recent.indexOf("Bob") < recent.indexOf("Ann"))
    }

    @Test
    fun leavingTheAppCancelsTheRoundAndStopsTheEyes() {
        val phone = Phone(compose).launch()
        phone.tap("Start")
        phone.hold(4_000)
        // Pausing the activity must unregister every sensor listener. Resuming must register them
        // again and cancel the round with a message.
        phone.controller.pause()
        assertTrue(phone.listeners.isEmpty())
        phone.controller.resume()
        phone.hold(100)
        assertTrue(phone.shows("Test interrupted. Start again when you’re ready."))
        assertTrue(phone.shows("Start"))
        assertTrue(phone.listeners.isNotEmpty())
    }

    @Test
    fun eyesFollowTiltAndReactToShakingOutsideRounds() {
        val phone = Phone(compose).launch()
        // The view model's eyeFeedback state is read directly so tilt, stress and tremor can be
        // checked as numbers.
        val eyes = ViewModelProvider(phone.controller.get())[SolveNexViewModel::class.java].eyeFeedback
        // Gravity leaning 15° with a negative x part is expected to push tiltX above 0.5, with no
        // stress while the gyro is still.
        phone.gravity = floatArrayOf(-9.81f * sin(Math.toRadians(15.0)).toFloat(), 0f, 9.81f * cos(Math.toRadians(15.0)).toFloat())
        phone.hold(1_500)
        assertTrue(eyes.value.tiltX > 0.5f)
        assertEquals(0f, eyes.value.stress)
        repeat(25) {
            // The gyro flips sign every 20 ms step, which is a 25 Hz oscillation lasting 0.5 s,
            // and that must raise stress, tremor level and a twitch offset.
            phone.gyro = floatArrayOf(if (it % 2 == 0) 0.8f else -0.8f, 0f, 0f)
            phone.hold(20)
        }
        assertTrue(eyes.value.stress > 0.2f)
        assertTrue(eyes.value.tremorLevel > 0.5f)
        assertTrue(eyes.value.twitchX != 0f)
    }
}
