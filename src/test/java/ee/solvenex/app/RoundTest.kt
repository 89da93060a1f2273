package ee.solvenex.app

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RoundTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun screenKeptOn(phone: Phone) =
        phone.controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun steadyRoundScoresAStillPhoneAboveAShakenOne() {
        val phone = Phone(compose).launch()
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
        phone.hold(9_100)
        assertFalse(screenKeptOn(phone))
        assertTrue(phone.shows("Totally shaken!"))
        phone.tap("Try again")
        phone.gyro = FloatArray(3)
        phone.linear = FloatArray(3)
        phone.play(10)
        assertTrue(phone.shows("Perfect! Not a twitch."))
        assertTrue(phone.shows("100"))
        assertTrue(phone.shows("Longest steady streak: 10.0 s"))
        assertTrue(phone.shows("New personal best: +", substring = true))
    }
}
