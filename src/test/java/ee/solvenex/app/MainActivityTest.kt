/*
 * Drives MainActivity through the Phone helper under Robolectric and checks the setup screen:
 * which texts appear, which settings survive a relaunch, and how a missing gyroscope or the
 * Estonian language changes it. Each test builds a fresh Phone, launches it, then taps or types
 * through Phone methods that also advance the looper clock and feed sensor readings before
 * asserting on semantics text. A relaunch destroys the activity and starts a new one in the same
 * process, so anything still selected afterwards had to come from stored settings.
 */
package ee.solvenex.app

import android.hardware.Sensor
import android.util.TypedValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * An empty rule is used because Phone starts MainActivity itself through Robolectric; the rule
     * only gives access to the compose tree and its main clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launchShowsTheWholeSetupScreen() {
        val phone = Phone(compose).launch()
        listOf(
            "STEADY HAND", "Eye style", "Classic", "Snake", "Dragon", "Robot", "Monster",
            "Player name", "Up to 15 characters", "Language", "English", "eesti",
            "Game mode", "STEADY", "BALANCE", "FOLLOW", "10 s", "15 s", "20 s",
            "Dynamic background", "On", "Start", "Best: —", "Leaderboard · STEADY", "Recent attempts",
        ).forEach { assertTrue(it, phone.shows(it)) }
        // Exactly two empty-list messages are expected, since Phone clears the session scores in
        // its init and a fresh launch has no results.
        assertEquals(2, compose.onAllNodesWithText("No scores yet").fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Eyes react to phone tilt and movement").assertExists()
        val background = TypedValue()
        // With resolveRefs set to true the resolved colour lands in data, so it can be compared
        // with the expected background colour.
        phone.controller.get().theme.resolveAttribute(android.R.attr.windowBackground, background, true)
        assertEquals(0xFF101416.toInt(), background.data)
    }

    @Test
    fun withoutAGyroscopeStartIsDisabled() {
        // No TYPE_GYROSCOPE is registered here; only linear acceleration and gravity exist on this
        // phone.
        val phone = Phone(compose, listOf(Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY)).launch()
        assertTrue(phone.shows("This device has no gyroscope. The test is unavailable."))
        compose.onNodeWithText("Start").assertIsNotEnabled()
    }

    @Test
    fun playerNameIsCutSavedAndABlankNamePlaysAsPlayer() {
        val phone = Phone(compose).launch()
        // Twenty-one characters are typed and only the first fifteen are expected to be kept and
        // stored.
        phone.typeName("Maximilian Mustermann")
        assertEquals("Maximilian Must", phone.name)
        phone.relaunch()
        assertEquals("Maximilian Must", phone.name)
        // A name of only spaces is expected to play as PLAYER, which the round header shows once
        // the 3.1 s hold has passed the countdown.
        phone.typeName("   ")
        phone.tap("Start")
        phone.hold(3_100)
        assertTrue(phone.shows("STEADY · PLAYER"))
    }

    @Test
    fun eyeStyleIsSavedAndHiddenDuringARound() {
        val phone = Phone(compose).launch()
        phone.tap("Snake")
        phone.relaunch()
        compose.onNodeWithText("Snake").assertIsSelected()
        phone.tap("Start")
        // With another eye-style label missing from the screen, the style picker is taken to be
        // hidden while the round runs.
        assertFalse(phone.shows("Robot"))
    }

    @Test
    fun gameModeSetsLeaderboardAndBestLineAndLocksWhileAResultShows() {
        val phone = Phone(compose).launch()
        // play(10) holds 3 000 + 10 000 + 200 = 13 200 ms. The default readings are all zero, so
        // the round scores 100, and the mode chips are hidden while the result is shown.
        phone.play(10)
        assertTrue(phone.shows("Best: PLAYER — 100"))
        assertFalse(phone.shows("BALANCE"))
        phone.tap("Try again")
        phone.tap("BALANCE")
        assertTrue(phone.shows("Leaderboard · BALANCE"))
        // BALANCE has no result yet, so its best line is empty even though STEADY now has one.
        assertTrue(phone.shows("Best: —"))
    }

    @Test
    fun durationIsSavedAndSetsTheRoundLength() {
        val phone = Phone(compose).launch()
        phone.tap("15 s")
        phone.relaunch()
        compose.onNodeWithText("15 s").assertIsSelected()
        phone.tap("Start")
        assertTrue(phone.shows("Get ready: 15 seconds"))
        // 3 000 ms of countdown plus 14 500 ms leaves 0.5 s of the 15 s round; the next 700 ms
        // passes its end.
        phone.hold(3_000 + 14_500)
        assertTrue(phone.shows("seconds left"))
        phone.hold(700)
        assertTrue(phone.shows("Your score"))
    }

    @Test
    fun dynamicBackgroundSwitchIsSaved() {
        val phone = Phone(compose).launch()
        // onNode requires exactly one match, so this assumes the background switch is the only
        // toggleable node.
        compose.onNode(isToggleable()).performClick()
        phone.relaunch()
        assertTrue(phone.shows("Off"))
    }

    @Test
    fun estonianChangesTheWholeScreenAndIsSaved() {
        val phone = Phone(compose).launch()
        phone.tap("eesti")
        phone.relaunch()
        listOf(
            "Silmade stiil", "Madu", "Mängija nimi", "Kuni 15 märki", "Keel", "Mängurežiim", "PAIGAL",
            "Dünaamiline taust", "Sees", "Alusta", "Parim: —", "Edetabel · PAIGAL", "Viimased katsed",
        ).forEach { assertTrue(it, phone.shows(it)) }
        // Checking that no English Start label remains shows that the language change reaches
        // every text, not just some of them.
        assertFalse(phone.shows("Start"))
    }

    @Test
    fun holdingTheTitleTogglesTheTuningFigures() {
        val phone = Phone(compose).launch()
        // The long-click semantics action toggles the figures; the 20 ms hold lets the toast be
        // posted before it is read.
        compose.onNodeWithText("STEADY HAND").performSemanticsAction(SemanticsActions.OnLongClick)
        phone.hold(20)
        assertEquals("Tuning figures shown", ShadowToast.getTextOfLatestToast())
        phone.relaunch()
        // The raw figures are still visible after the relaunch, so the toggle is stored rather
        // than kept only in memory.
        assertTrue(phone.shows("raw ", substring = true))
        assertTrue(phone.shows("Sensors: gyroscope and linear acceleration"))
        // A real press held for 3.1 s on the compose clock is also expected to count as a long
        // click, which toggles the figures back off.
        compose.onNodeWithText("STEADY HAND").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(3_100)
        compose.onNodeWithText("STEADY HAND").performTouchInput { up() }
        phone.hold(20)
        assertEquals("Tuning figures hidden", ShadowToast.getTextOfLatestToast())
        assertFalse(phone.shows("raw ", substring = true))
    }
}
