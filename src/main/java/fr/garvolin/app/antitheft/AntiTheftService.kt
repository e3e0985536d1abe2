/*
 * Keeps the anti-theft alarm alive as a foreground service with one ongoing notification.
 * AntiTheftManager starts it from arm, swaps its notification through notifyRinging when the alarm
 * rings, and stops it from disarm. Both notifications share NOTIFICATION_ID and a PendingIntent
 * that opens MainActivity, so the alert replaces the calm one in place. If the service is
 * destroyed while the alarm is not Off, it disarms the alarm itself.
 */
package fr.garvolin.app.antitheft

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import fr.garvolin.app.GarvoLinApp
import fr.garvolin.app.MainActivity
import fr.garvolin.app.R
import fr.garvolin.app.i18n.tr

/** Service de premier plan qui maintient l'alarme visible et vivante en arrière-plan. */
class AntiTheftService : Service() {

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start; re-creating an existing channel keeps its importance and user
        // settings.
        createChannels(this)
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(this, tr("🔒 Alarme antivol active", "🔒 Anti-theft alarm on"),
                tr("Touchez pour la désactiver", "Tap to turn it off"), alert = false),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0,
        )
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sécurité : si le service s'arrête, on coupe l'alarme.
        (application as? GarvoLinApp)?.container?.antiTheft?.let {
            // When disarm itself stopped the service, the state is already Off here, so disarm is
            // not re-entered.
            if (it.state.value != TheftState.Off) it.disarm()
        }
    }

    companion object {
        private const val CHANNEL = "antitheft"
        private const val CHANNEL_ALERT = "antitheft_alert"
        private const val NOTIFICATION_ID = 4242

        private fun createChannels(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, tr("Alarme antivol", "Anti-theft alarm"),
                    NotificationManager.IMPORTANCE_LOW),
            )
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ALERT, tr("Alarme antivol déclenchée", "Anti-theft alarm triggered"),
                    NotificationManager.IMPORTANCE_HIGH),
            )
        }

        private fun notification(context: Context, title: String, text: String, alert: Boolean): Notification {
            // Request code 7 with FLAG_UPDATE_CURRENT gives both notifications one shared
            // PendingIntent; SINGLE_TOP hands the intent to a MainActivity already on top instead
            // of stacking a new one.
            val contentIntent = PendingIntent.getActivity(
                context, 7,
                Intent(context, MainActivity::class.java)
                    .setAction("fr.garvolin.app.ANTITHEFT")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // On Android 8 and later the channel's importance governs sound and heads-up display;
            // the priority only applies before that.
            return NotificationCompat.Builder(context, if (alert) CHANNEL_ALERT else CHANNEL)
                .setSmallIcon(R.drawable.ic_bike_parked)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setCategory(if (alert) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_SERVICE)
                .setPriority(if (alert) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_LOW)
                .setContentIntent(contentIntent)
                .build()
        }

        /** Bascule la notification en « alerte » quand la sirène se déclenche. */
        fun notifyRinging(context: Context) {
            // Creates the channels here too, so posting does not depend on onStartCommand having
            // run first.
            createChannels(context)
            context.getSystemService(NotificationManager::class.java).notify(
                NOTIFICATION_ID,
                notification(context, tr("🚨 Votre vélo est déplacé !", "🚨 Your bike is being moved!"),
                    tr("Touchez pour arrêter l'alarme", "Tap to stop the alarm"), alert = true),
            )
        }
    }
}
