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

/**
 * Compose lambdas with no captured state, kept as singletons so they are not recreated
 * on each recomposition.
 */
internal object ComposableSingletonsMainActivity {

    internal val `lambda$-65429457`: @Composable (() -> Unit) = {
			Text(
				text = stringResource(R.string.player_name),
			)
    }

    internal val `lambda$-2130509520`: @Composable (() -> Unit) = {
			Text(
				text = stringResource(R.string.player_placeholder),
			)
    }

    /**
     * The 15 is passed as a format argument, so name_hint needs a matching placeholder for the
     * number to appear.
     */
    internal val `lambda$384635778`: @Composable (() -> Unit) = {
			Text(
				text = stringResource(R.string.name_hint, 15),
			)
    }

    /**
     * The RowScope receiver lets this lambda fill a row-based content slot, such as a button's.
     */
    internal val `lambda$-191695463`: @Composable (RowScope.() -> Unit) = {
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
    internal val `lambda$960402580`: @Composable (RowScope.() -> Unit) = {
					Text(
						text = stringResource(R.string.try_again),
						modifier = Modifier.padding(horizontal = 28.dp),
					)
    }

    internal val `lambda$979888722`: @Composable (RowScope.() -> Unit) = {
					Text(
						text = stringResource(R.string.next_player),
						modifier = Modifier.padding(horizontal = 20.dp),
					)
    }
}
