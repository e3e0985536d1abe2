package fr.garvolin.app.ui.offline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.garvolin.app.AppContainer
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.premium.OfflineArea

private class OfflineAreaCardContent(
    private val area: OfflineArea,
    private val container: AppContainer,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(area.name, fontWeight = FontWeight.SemiBold)
                    // An error message takes precedence over both the ready and downloading texts,
                    // so a failed area never shows its progress or size.
                    val sub =
                        area.error
                            ?: if (area.complete) {
                                // Integer division by 1 MiB truncates, so 5,500,000 bytes reads as
                                // 5 Mo and anything under 1 MiB reads as 0.
                                tr(
                                    "Prête · ${area.sizeBytes / (1024 * 1024)} Mo",
                                    "Ready · ${area.sizeBytes / (1024 * 1024)} MB",
                                )
                            } else {
                                // Progress is treated as a 0..1 fraction; toInt truncates, so
                                // 0.456 shows 45 %.
                                tr(
                                    "Téléchargement… ${(area.progress * 100).toInt()} %",
                                    "Downloading… ${(area.progress * 100).toInt()}%",
                                )
                            }
                    Text(
                        sub,
                        color = if (area.error != null) MaterialTheme.colorScheme.error else Color.Unspecified,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(onClick = { container.offlineAreas.delete(area) }) {
                    Icon(
                        androidx.compose.material.icons.Icons.Outlined.Delete,
                        contentDescription = tr("Supprimer", "Delete"),
                    )
                }
            }
            // Same condition as the downloading subtitle: the bar disappears once the area is
            // complete or has failed.
            if (!area.complete && area.error == null) {
                LinearProgressIndicator(
                    progress = { area.progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
