/*
 * Renders two Compose score lists: a ranked leaderboard for one game mode, built by passing
 * personal bests through ScoreHistory.leaderboard, and an unranked list of recent history entries.
 * Both go through the private ScoreList, which draws a bold title, a placeholder line when the
 * list is empty, and one row per entry with name and score plus either a rank number or the
 * entry's mode label. ScoreLists emits the two columns without a container of its own, so the
 * caller's layout decides how they sit relative to each other.
 */
package ee.solvenex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ee.solvenex.app.R
import ee.solvenex.app.game.GameMode
import ee.solvenex.app.scores.ScoreEntry
import ee.solvenex.app.scores.ScoreHistory

/** Shows the leaderboard for [mode] and the most recent attempts. */
@Composable
fun ScoreLists(
    history: List<ScoreEntry>,
    personalBests: List<ScoreEntry> = history,
    mode: GameMode = GameMode.STEADY,
) {
    // Because personalBests defaults to history, a caller that passes only history gets a
    // leaderboard ranked from the full history.
    ScoreList(
        title = stringResource(R.string.leaderboard, mode.label()),
        entries = ScoreHistory.leaderboard(personalBests, mode),
        ranked = true,
    )
    // take(5) keeps the first five entries in the order given, and a shorter history is shown
    // whole.
    ScoreList(
        title = stringResource(R.string.recent_attempts),
        entries = history.take(5),
        ranked = false,
    )
}

@Composable
private fun ScoreList(title: String, entries: List<ScoreEntry>, ranked: Boolean) {
    // widthIn caps the column at 420dp, and fillMaxWidth then stretches it up to that cap, or up
    // to the parent width if that is smaller.
    Column(
        modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // With no entries only the title and this placeholder appear, because forEachIndexed below
        // then draws no rows.
        if (entries.isEmpty()) {
            Text(
                stringResource(R.string.empty_scores),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        entries.forEachIndexed { index, entry ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (ranked) {
                    // Ranks come from list position, so an entry at index 0 shows "1.". The fixed
                    // 24dp width keeps names lined up across rows.
                    Text("${index + 1}.", modifier = Modifier.width(24.dp))
                }
                // weight(1f) gives the name all leftover row space, and single-line ellipsis keeps
                // a long name from pushing the score out.
                Text(
                    entry.playerName,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only recent attempts show each entry's mode; the leaderboard's title already
                // names its mode.
                if (!ranked) {
                    Text(entry.mode.label(), style = MaterialTheme.typography.labelSmall)
                }
                Text(
                    entry.score.toString(),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
