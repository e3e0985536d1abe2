package fr.garvolin.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Route
import androidx.compose.ui.graphics.vector.ImageVector
import fr.garvolin.app.ui.home.HomeTab

/**
 * This when has no else branch, so adding a HomeTab value stops compilation until it gets an icon
 * here.
 */
private fun HomeTab.icon(): ImageVector = when (this) {
    HomeTab.MAP -> Icons.Filled.Map
    HomeTab.LOOPS -> Icons.Filled.Route
    HomeTab.RIDES -> Icons.Filled.BarChart
    HomeTab.MORE -> Icons.Filled.MoreHoriz
}
