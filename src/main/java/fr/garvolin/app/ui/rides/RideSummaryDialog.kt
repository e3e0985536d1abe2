/*
 * Shows the end-of-ride summary dialog with distance, moving time, average speed, ascent and two
 * impact tiles for kcal and CO₂ avoided. The "Partager" button calls shareImpact and then
 * onDismiss, so the image is made and the chooser started before the dialog closes. shareImpact
 * draws the same figures on a 1080-pixel square bitmap, saves it as a PNG in the cache and shares
 * it through FileProvider with a matching caption. kg formats the CO₂ figure the same way in the
 * dialog, the image and the caption.
 */
package fr.garvolin.app.ui.rides

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import fr.garvolin.app.i18n.I18n
import fr.garvolin.app.i18n.tr
import fr.garvolin.app.rides.Impact
import fr.garvolin.app.rides.RideSummary
import fr.garvolin.app.ui.formatDistance
import fr.garvolin.app.ui.formatDuration
import fr.garvolin.app.ui.formatSpeed
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/** Formate des kg avec une décimale juste sous 10, entier sinon. */
fun kg(v: Double) = if (v < 10) "%.1f kg".format(I18n.locale, v) else "${v.roundToInt()} kg"

/**
 * Bilan de la sortie : distance, vitesse, dénivelé, et l'impact en
 * kcal et CO₂ évité. Bouton « Partager » → carte image via le partage système.
 */
@Composable
fun RideSummaryDialog(ride: RideSummary, impact: Impact, onDismiss: () -> Unit) {
    // The Context is read here during composition because the click lambda passed to shareImpact
    // cannot read LocalContext itself.
    val ctx = LocalContext.current
    val s = ride.stats
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({ shareImpact(ctx, ride, impact); onDismiss() }) { Text("Partager") }
        },
        dismissButton = { TextButton(onDismiss) { Text("OK") } },
        title = { Text(tr("🏁 Bravo, bel effort !", "🏁 Well done!")) },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(formatDistance(s.distanceMeters), fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
                Text("${formatDuration(s.movingSeconds)} · ${formatSpeed(s.avgMovingSpeedMps)} · ↗ ${s.ascendMeters.roundToInt()} m",
                    style = MaterialTheme.typography.bodyMedium)

                // Both tiles take weight(1f), so they split the width left after the 10 dp gap
                // equally, and Top alignment keeps their first lines level when one label wraps.
                Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    Tile("🔥", impact.kcal.toString(), tr("kcal", "kcal"), Modifier.weight(1f))
                    // kg shows one decimal below 10 and rounds otherwise, so 2.34 gives "2.3 kg",
                    // or "2,3 kg" under a French I18n.locale, and 12.6 gives "13 kg".
                    Tile("🌱", kg(impact.co2Kg), tr("CO₂ évité vs voiture", "CO₂ saved vs car"), Modifier.weight(1f))
                }
            }
        },
    )
}

@Composable
fun Tile(emoji: String, value: String, label: String, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(emoji, fontSize = 24.sp)
            Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(label, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Produit une carte PNG « stat » du bilan et ouvre le partage système. */
private fun shareImpact(ctx: Context, ride: RideSummary, impact: Impact) {
    // Every later y value is a text baseline in pixels on this 1080 by 1080 square.
    val size = 1080
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    val bg = Paint().apply {
        // The gradient runs from the bottom-left corner to the top-right corner, going from the
        // darker green to the lighter one.
        shader = LinearGradient(0f, size.toFloat(), size.toFloat(), 0f,
            0xFF0E6B3F.toInt(), 0xFF25B56E.toInt(), Shader.TileMode.CLAMP)
    }
    c.drawRect(0f, 0f, size.toFloat(), size.toFloat(), bg)

    val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER }
    // All lines share one Paint, so each call resets size, typeface and alpha, and a call cannot
    // inherit bold or transparency from the line before it.
    fun text(t: String, y: Float, sizePx: Float, bold: Boolean = false, alpha: Int = 255) {
        white.textSize = sizePx; white.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // CENTER alignment with x at size / 2 centres each string horizontally, and y is its
        // baseline.
        white.alpha = alpha; c.drawText(t, size / 2f, y, white)
    }

    val s = ride.stats
    text(tr("Ma sortie vélo", "My bike ride"), 170f, 56f, alpha = 220)
    text(formatDistance(s.distanceMeters), 340f, 170f, bold = true)
    text("${formatDuration(s.movingSeconds)} · ↗ ${s.ascendMeters.roundToInt()} m", 430f, 52f, alpha = 230)

    text("🔥 ${impact.kcal} kcal", 610f, 88f, bold = true)
    text("🌱 ${kg(impact.co2Kg)} ${tr("de CO₂ évités", "of CO₂ saved")}", 740f, 74f, bold = true)
    text(tr("par rapport à la voiture", "compared with driving"), 810f, 44f, alpha = 210)
    text("🚴 GarvoLin", 980f, 58f, bold = true, alpha = 235)

    val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
    // The name depends only on the ride id, so sharing the same ride again overwrites the earlier
    // image.
    val file = File(dir, "bilan-${ride.id}.png")
    // The quality value has no effect for the lossless PNG format.
    FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // FileProvider throws unless this authority and the exports folder under the cache directory
    // are declared in its configuration.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
    val intent = Intent(Intent.ACTION_SEND).setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, tr(
            "🚴 ${formatDistance(s.distanceMeters)} à vélo, ${kg(impact.co2Kg)} de CO₂ évités ! #GarvoLin",
            "🚴 ${formatDistance(s.distanceMeters)} by bike, ${kg(impact.co2Kg)} of CO₂ saved! #GarvoLin",
        ))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read-URI grant flag lets the app picked in the chooser open the content URI from
    // EXTRA_STREAM.
    ctx.startActivity(Intent.createChooser(intent, tr("Partager mon bilan", "Share my ride")))
}
