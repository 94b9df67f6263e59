/*
 * Puts a service in the foreground with the app's notification (channel "liaison", icon
 * ic_stat_tribu, a tap opens the app), so that the owner always sees what runs.
 */
package dev.galrevan.connect

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

fun Service.premierPlan(id: Int, texte: String, type: Int) {
    val gestion = getSystemService(NotificationManager::class.java)
    gestion.createNotificationChannel(
        NotificationChannel("liaison", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
    val ouvrir = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE)
    val notif = NotificationCompat.Builder(this, "liaison")
        .setSmallIcon(R.drawable.ic_stat_tribu)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(texte)
        .setContentIntent(ouvrir)
        .setOngoing(true)
        .build()
    ServiceCompat.startForeground(this, id, notif, type)
}
