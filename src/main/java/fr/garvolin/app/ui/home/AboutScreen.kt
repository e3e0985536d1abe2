/*
 * Renders a scrolling About screen with the app version and three sections: data use, services
 * used, and licences and attributions. Each section has a heading and one body text built by
 * joining several `tr` results with `+`. The back arrow only calls the caller's `onBack`, so the
 * caller handles navigation. Two text buttons open web addresses through an `ACTION_VIEW` intent,
 * using the `Context` captured at the top of the composable.
 */
package fr.garvolin.app.ui.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.garvolin.app.BuildConfig
import fr.garvolin.app.i18n.tr

/**
 * About screen: data use, services used and licences.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // `LocalContext.current` can only be read during composition, not inside an `onClick` lambda,
    // so it is captured here and reused by both button handlers.
    val context = LocalContext.current
    // The `Column` modifier order matters: the Scaffold padding comes first, so content starts
    // below the top bar. The scroll comes before the inner 16 dp padding, so that margin scrolls
    // with the content rather than staying fixed.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("À propos", "About")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The content description is the only label screen readers get for this
                        // icon-only button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Retour", "Back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // `VERSION_NAME` comes from the generated `BuildConfig`, so the displayed version
            // always matches the installed build.
            Text("GarvoLin ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)

            // Each section pairs one `Heading` with one `Body`. The headings' top padding is what
            // separates the sections visually.
            Heading(tr("Vos données", "Your data"))
            // Every piece except the last ends with `\n`, so each bullet starts on its own line
            // with no trailing blank line. Two consecutive pieces form a single bullet when the
            // first lacks `\n`, as with the route and live-sharing sentences.
            Body(
                tr(
                    "• Aucun compte, aucune publicité, aucun traceur publicitaire.\n",
                    "• No account, no ads, no ad trackers.\n",
                ) +
                    tr(
                        "• Vos sorties, favoris et réglages restent sur votre téléphone.\n",
                        "• Your rides, favourites and settings stay on your phone.\n",
                    ) +
                    tr(
                        "• Pour calculer un itinéraire, chercher une adresse ou la météo, les coordonnées concernées ",
                        "• To plan a route, look up an address or the weather, the relevant coordinates ",
                    ) +
                    tr(
                        "sont envoyées aux services ci-dessous, sans identifiant personnel.\n",
                        "are sent to the services below, without any personal identifier.\n",
                    ) +
                    tr(
                        "• Partage en direct et signalements : seulement quand vous les déclenchez ; ",
                        "• Live sharing and hazard reports: only when you trigger them; ",
                    ) +
                    tr(
                        "les positions partagées expirent après 12 h, les signalements après 7 jours.\n",
                        "shared positions expire after 12 h, reports after 7 days.\n",
                    ) +
                    tr(
                        "• Alerte de chute : le SMS part de votre téléphone vers le contact que vous avez choisi.",
                        "• Crash alert: the text is sent from your phone to the contact you chose.",
                    ),
            )
            // The button appears only when the build supplies a non-blank `PRIVACY_URL`. An empty
            // or whitespace-only value removes it entirely.
            if (BuildConfig.PRIVACY_URL.isNotBlank()) {
                // `Uri.parse` does not check the address. The system hands the intent to whatever
                // app claims that URI.
                TextButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.PRIVACY_URL)))
                }) {
                    // The label reads as a contact action, while the target is whatever
                    // `PRIVACY_URL` holds.
                    Text(tr("Contacter GarvoLin", "Contact GarvoLin"))
                }
            }

            // The data section above refers to "the services below", so it relies on this section
            // directly following it.
            Heading(tr("Services utilisés", "Services used"))
            // This uses the same joining scheme as the data section: newline-terminated pieces,
            // with the final piece left bare.
            Body(
                tr(
                    "• Calcul d'itinéraire : BRouter\n",
                    "• Routing: BRouter\n",
                ) +
                    tr(
                        "• Recherche d'adresses : Base Adresse Nationale (IGN, Géoplateforme) et Photon (komoot)\n",
                        "• Address search: Base Adresse Nationale (IGN, Géoplateforme) and Photon (komoot)\n",
                    ) +
                    tr(
                        "• Carte : OpenFreeMap\n",
                        "• Map: OpenFreeMap\n",
                    ) +
                    tr(
                        "• Météo : MET Norway (Institut météorologique norvégien)\n",
                        "• Weather: MET Norway (Norwegian Meteorological Institute)\n",
                    ) +
                    tr(
                        "• Abonnement : Google Play",
                        "• Subscription: Google Play",
                    ),
            )

            // The attributions are listed as plain text. Only the map-data credit gets a separate
            // tappable link below.
            Heading(tr("Licences et attributions", "Licences and attributions"))
            // Seven pieces give seven bullets, one per credited source.
            Body(
                tr(
                    "• Données cartographiques © contributeurs OpenStreetMap, licence ODbL — openstreetmap.org/copyright\n",
                    "• Map data © OpenStreetMap contributors, ODbL licence — openstreetmap.org/copyright\n",
                ) +
                    tr(
                        "• BRouter © BRouter contributors, licence MIT\n",
                        "• BRouter © BRouter contributors, MIT licence\n",
                    ) +
                    tr(
                        "• MapLibre Native, licence BSD-2\n",
                        "• MapLibre Native, BSD-2 licence\n",
                    ) +
                    tr(
                        "• Prévisions météo : MET Norway, licence CC BY 4.0\n",
                        "• Weather forecasts: MET Norway, CC BY 4.0 licence\n",
                    ) +
                    tr(
                        "• Adresses : Base Adresse Nationale, Licence Ouverte 2.0\n",
                        "• Addresses: Base Adresse Nationale, Licence Ouverte 2.0\n",
                    ) +
                    tr(
                        "• Tuiles OpenFreeMap, données OpenMapTiles\n",
                        "• OpenFreeMap tiles, OpenMapTiles data\n",
                    ) +
                    tr(
                        "• Icônes Material, licence Apache 2.0",
                        "• Material icons, Apache 2.0 licence",
                    ),
            )
            // Unlike the contact button, this one has no condition and uses a fixed address, so it
            // appears in every build.
            TextButton(onClick = {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright")),
                )
            }) {
                // This label names the page that the fixed address above opens.
                Text(tr("Copyright et licence OpenStreetMap", "OpenStreetMap copyright and licence"))
            }
        }
    }
}

/**
 * Section title: the 20 dp above it separates it from the previous body text, and the 6 dp below
 * keeps it close to its own body.
 */
@Composable
private fun Heading(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
    )
}

/**
 * Plain body text with no extra spacing. Line breaks come only from the `\n` characters in the
 * passed string.
 */
@Composable
private fun Body(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium)
}
