/*
 * Runs the tracker as a foreground service with a low-importance, ongoing notification that
 * reopens MainActivity, then initializes AprsManager and starts its transmitter; destroying the
 * service stops the transmitter and its link.
 */
package com.example

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps the APRS transmitter running while the app is in the background.
 */
class AprsBackgroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every start command; a fixed ID means repeat calls reuse the
        // same channel instead of adding new ones.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "APRS Tracker", NotificationManager.IMPORTANCE_LOW))
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Active APRS Tracker")
            .setContentText("Nadajnik APRS aktywny")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        try {
            // From Android 10 the service declares the location foreground type so location
            // updates keep arriving while the app is in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // If going foreground fails, AprsManager is never started and START_NOT_STICKY keeps
            // the system from recreating the stopped service.
            AprsManager.logEvent("ERROR", "Nie można uruchomić usługi w tle: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        // init runs on each start command, and startService ignores the call while the transmitter
        // already runs.
        AprsManager.init(this)
        AprsManager.startService()
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        AprsManager.stopService()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "aprs_tracker_service"
        private const val NOTIFICATION_ID = 1001
    }
}
