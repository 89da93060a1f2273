package ee.solvenex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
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
        assertEquals(2, compose.onAllNodesWithText("No scores yet").fetchSemanticsNodes().size)
    }
}
