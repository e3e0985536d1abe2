package fr.garvolin.app.ui.map

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument of one GlovesOverlay call so the same call can be repeated later with
 * identical values.
 */
class GlovesOverlayLambda(
  val title: String,
  val color: Long,
  val modifier: Modifier,
  val enabled: Boolean,
  val message: String,
  val onConfirm: () -> Unit,
  val onDismiss: () -> Unit,
  val changed: Int,
  val changed1: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        p1: Composer?,
        p2: Int,
    ) {
        // The lowest bit of changed is always set; changed1 passes through unchanged.
        GlovesOverlay(
            title,
            color,
            modifier,
            enabled,
            message,
            onConfirm,
            onDismiss,
            p1,
            changed or 0x1,
            changed1,
        )
    }
}
