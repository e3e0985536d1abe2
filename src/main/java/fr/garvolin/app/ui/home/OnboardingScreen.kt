package fr.garvolin.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.routing.BikeType
import fr.garvolin.app.routing.Pace
import fr.garvolin.app.routing.RiderProfile
import kotlin.math.roundToInt

/**
 * Premier lancement : profil du cycliste (type de vélo, allure, masse, batterie d'un VAE), puis
 * « C'est parti » termine l'accueil. Chaque choix est enregistré aussitôt par [onRiderChanged].
 */
@Composable
fun OnboardingScreen(rider: RiderProfile, onRiderChanged: (RiderProfile) -> Unit, onFinish: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(tr("Bienvenue sur GarvoLin", "Welcome to GarvoLin"), fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            tr("Votre vélo et votre allure servent à estimer les durées des itinéraires.", "Your bike and pace are used to estimate route durations."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Heading(tr("Type de vélo", "Bike type"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BikeType.entries.forEach { t ->
                FilterChip(selected = rider.bikeType == t, onClick = { onRiderChanged(rider.copy(bikeType = t)) }, label = { Text(t.label) })
            }
        }

        Heading(tr("Allure", "Pace"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pace.entries.forEach { p ->
                FilterChip(selected = rider.pace == p, onClick = { onRiderChanged(rider.copy(pace = p)) }, label = { Text(p.label) })
            }
        }

        Heading(tr("Masse totale (cycliste + vélo) : ${rider.totalMassKg} kg", "Total mass (rider + bike): ${rider.totalMassKg} kg"))
        Slider(
            value = rider.totalMassKg.toFloat(),
            onValueChange = { onRiderChanged(rider.copy(totalMassKg = it.roundToInt())) },
            valueRange = 40f..200f,
        )

        // The battery only matters for an e-bike.
        if (rider.bikeType == BikeType.EBIKE) {
            Heading(tr("Batterie : ${rider.batteryWh} Wh", "Battery: ${rider.batteryWh} Wh"))
            Slider(
                value = rider.batteryWh.toFloat(),
                onValueChange = { onRiderChanged(rider.copy(batteryWh = (it / 50).roundToInt() * 50)) },
                valueRange = 200f..1000f,
            )
        }

        Spacer(Modifier.height(24.dp))
        Button(onClick = onFinish, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text(tr("C'est parti", "Let's go"))
        }
        Text(
            tr("La position est ensuite demandée pour vous guider.", "Location access is asked next, to guide you."),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}
