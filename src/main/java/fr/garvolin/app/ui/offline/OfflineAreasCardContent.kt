package fr.garvolin.app.ui.offline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.garvolin.app.AppContainer
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.premium.RoutingSegment

/**
 * Contenu d'une carte de zone dans «Cartes hors-ligne» : nom, état du téléchargement,
 * bouton d'action et barre de progression pendant le téléchargement.
 */
internal fun OfflineAreasCardContent(
    segment: RoutingSegment,
    container: AppContainer,
): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f takes the leftover width, keeping the retry button at the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "\uD83D\uDCF4 ${segment.name}", fontWeight = FontWeight.SemiBold)
                // Erreur en priorité, sinon progression, sinon taille de la zone prête.
                val status = segment.error ?: segment.progress?.let {
                    // The fraction is scaled then truncated by toInt, so 0.257 shows as 25 %,
                    // never rounded up.
                    tr("Téléchargement… ${(it * 100).toInt()} %", "Downloading… ${(100 * it).toInt()}%")
                } ?: tr("Prêt · ${segment.sizeBytes / 1_048_576} Mo", "Ready · ${segment.sizeBytes / 1_048_576} MB")
                // Only an error switches to the error colour; progress and ready text keep the
                // inherited colour.
                Text(
                    text = status,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (segment.error != null) MaterialTheme.colorScheme.error else Color.Unspecified,
                )
            }
            // Keyed on both container and segment, so the retry action is rebuilt only when one of
            // them changes.
            IconButton(onClick = remember(container, segment) { container.segmentRetryAction(segment) }) {
                Icon(Icons.Filled.Refresh, contentDescription = tr("Réessayer", "Retry"))
            }
        }
        // Copied into a local so the null check below smart-casts it.
        val prog = segment.progress
        if (prog != null) {
            LinearProgressIndicator(
                progress = remember(prog) { { prog } },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
