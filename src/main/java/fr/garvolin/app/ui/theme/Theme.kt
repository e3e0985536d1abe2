/*
 * Wraps content in Material 3 with the default dark or light colour scheme, chosen from the system
 * setting on each composition, with no custom colours or typography.
 */
package fr.garvolin.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/** Thème de l'app : Material 3, clair ou sombre selon le système. */
@Composable
fun GarvoLinTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
