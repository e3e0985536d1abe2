package fr.garvolin.app.ui.rides

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.rides.Challenges
import fr.garvolin.app.rides.RideSummary
import fr.garvolin.app.settings.SettingsRepository
import java.time.YearMonth
import java.time.format.DateTimeFormatter

@Composable
private fun ChallengesCard(rides: List<RideSummary>, settings: SettingsRepository) {
    val s by settings.settings.collectAsStateWithLifecycle()
    val month = YearMonth.now()
    // Recomputed only when the rides or the monthly goal change.
    val challenges = remember(rides, s.monthlyGoalKm) {
        Challenges.forMonth(rides, month, s.monthlyGoalKm)
    }
    // Badges are computed from all rides, not just the current month, so they are cached
    // separately from the monthly challenges.
    val badges = remember(rides, s.monthlyGoalKm) {
        Challenges.badges(rides, s.monthlyGoalKm)
    }
    // Whether the badge list shows every badge or only the first four
    var showAll by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // "MMMM" gives the full month name in the app's chosen locale rather than the
                // device locale.
                Text(
                    tr("🎯 Défis de ", "🎯 Challenges for ") +
                        month.format(DateTimeFormatter.ofPattern("MMMM", I18n.locale)),
                    modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                )
                Text("${challenges.count { it.done }} / ${challenges.size}",
                    style = MaterialTheme.typography.bodySmall)
            }
            for (c in challenges) {
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A finished challenge shows a check mark instead of its kind's emoji.
                    Text(if (c.done) "✅" else c.kind.emoji, modifier = Modifier.padding(end = 8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(c.title, modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium)
                            Text(c.status, style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold)
                        }
                        // The indicator treats progress as a fraction, where 1 fills the bar.
                        LinearProgressIndicator(
                            progress = { c.progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
                        )
                    }
                }
            }
            // The plural "s" is added only when there is more than one badge, so French agrees
            // both words: "1 badge gagné", "3 badges gagnés".
            Text(
                if (badges.isEmpty()) tr("🏅 Réussissez un défi pour gagner votre premier badge.",
                                        "🏅 Complete a challenge to earn your first badge.")
                else tr("🏅 ${badges.size} badge${if (badges.size > 1) "s" else ""} gagné${if (badges.size > 1) "s" else ""}",
                        "🏅 ${badges.size} badge${if (badges.size > 1) "s" else ""} earned"),
                modifier = Modifier.padding(top = 12.dp), fontWeight = FontWeight.SemiBold,
            )
            // Shows at most four badges until expanded; the expanded state is kept across
            // recompositions.
            for (b in (if (showAll) badges else badges.take(4))) {
                Row(verticalAlignment = Alignment.Top) {
                    Text("${b.challenge.kind.emoji} ${b.challenge.title}", modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall)
                    Text(b.monthLabel, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The toggle appears only when something is hidden, so at exactly four badges there is
            // no button.
            if (badges.size > 4) {
                TextButton(onClick = { showAll = !showAll }) {
                    Text(if (showAll) tr("Moins de badges", "Fewer badges")
                         else tr("Tous les badges (${badges.size})", "All ${badges.size} badges"))
                }
            }
        }
    }
}
