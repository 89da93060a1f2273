package ee.solvenex.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ee.solvenex.app.scores.ScoreHistory

/**
 * Compose lambdas with no captured state, kept as singletons so they are not recreated
 * on each recomposition.
 */
internal object ComposableSingletonsMainActivity {

    internal val playerNameLabel: @Composable (() -> Unit) = {
			Text(
				text = stringResource(R.string.player_name),
			)
    }

    internal val playerNamePlaceholder: @Composable (() -> Unit) = {
			Text(
				text = stringResource(R.string.player_placeholder),
			)
    }

    /**
     * The name length limit is passed as a format argument, so name_hint needs a matching
     * placeholder for the number to appear.
     */
    internal val nameHint: @Composable (() -> Unit) = {
			Text(
				text = stringResource(R.string.name_hint, ScoreHistory.MAX_NAME_LENGTH),
			)
    }

    /**
     * The RowScope receiver lets this lambda fill a row-based content slot, such as a button's.
     */
    internal val startButtonText: @Composable (RowScope.() -> Unit) = {
			Text(
				text = stringResource(R.string.start),
				fontSize = 28.sp,
				fontWeight = FontWeight.Bold,
				letterSpacing = 3.sp,
			)
    }

    /**
     * The horizontal padding widens the button beyond its text alone.
     */
    internal val tryAgainButtonText: @Composable (RowScope.() -> Unit) = {
					Text(
						text = stringResource(R.string.try_again),
						modifier = Modifier.padding(horizontal = 28.dp),
					)
    }

    internal val nextPlayerButtonText: @Composable (RowScope.() -> Unit) = {
					Text(
						text = stringResource(R.string.next_player),
						modifier = Modifier.padding(horizontal = 20.dp),
					)
    }
}
