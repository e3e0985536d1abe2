package fr.garvolin.app.ui.rides

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.rides.RideTotals
import fr.garvolin.app.ui.formatDistance
import fr.garvolin.app.ui.formatDuration

/**
 * Card for one RideTotals showing distance, ride count and moving time. The caller's modifier
 * applies to the Card.
 */
@Composable
private fun TotalsCard(title: String, t: RideTotals, modifier: Modifier) {
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(title, style = MaterialTheme.typography.labelSmall)
            Text(formatDistance(t.distanceMeters), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The plural suffix is added only when count exceeds 1, so 0 and 1 take the singular
            // in both languages, e.g. 1 → "1 ride", 3 → "3 rides".
            Text(
                tr("${t.count} sortie${if (t.count > 1) "s" else ""}", "${t.count} ride${if (t.count > 1) "s" else ""}"),
                style = MaterialTheme.typography.labelSmall
            )
            Text(formatDuration(t.movingSeconds), style = MaterialTheme.typography.labelSmall)
        }
    }
}
