/*
 * Builds the foreground notifications for WGService and refreshes them with live traffic figures.
 * connectedNotification stores the service as context and returns the first notification, and
 * buildNotification turns that context into a channel and an ongoing notification that opens
 * MainActivity. updatedNotification reads the active tunnel's counters in a coroutine and passes a
 * rate summary back through WGNotificationUpdater, which rebuilds the notification. The single
 * shared instance keeps the context and the byte counters between calls.
 */
package com.wireguard.android.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.wireguard.android.R
import com.wireguard.android.app.activity.MainActivity
import com.wireguard.android.app.interfaces.WGNotificationUpdater
import com.wireguard.android.app.utils.VPNMonitor
import com.wireguard.android.util.QuantityFormatter
import com.wireguard.crypto.Key
import java.util.Calendar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WGServiceHelper {
    companion object{
        val instance = WGServiceHelper()
    }
    val channelId : String = "VPN Service"
    /**
     * Set only by connectedNotification, so that must run before buildNotification or any update
     * that leads to it.
     */
    lateinit var context : Service
    fun buildNotification(title : String,content : String,startedOn:Long) : Notification{
        // Notification channels exist only from Android 8.0 (API 26).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val channel = NotificationChannel(
                channelId,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            ContextCompat.getSystemService(
                context,
                NotificationManager::class.java
            )?.createNotificationChannel(
                channel
            )
        }

        val intent = Intent(context,MainActivity::class.java) // in our case its MainActivity
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)

        // notification

        return NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_launcher_foreground).setWhen(startedOn)
            .setOnlyAlertOnce(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true).setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setContentIntent(pendingIntent)
            .setSound(null)
            .build()
    }
    fun connectedNotification(service : Service,startedOn:Long): Notification{
        context = service
        return buildNotification("Activated.","Updating...",Calendar.getInstance().timeInMillis)
    }

    /**
     * Cumulative byte totals from the last refresh. The rate is the growth since then divided by
     * WGService.interval seconds: rx going from 1,000,000 to 1,500,000 with interval 5 shows
     * 100,000 bytes per second. On the first refresh the previous values are 0, so the rate is the
     * whole total divided by 5.
     */
    var rx = 0L
    var tx = 0L
    var rxPrevious = 0L
    var txPrevious = 0L



    fun updatedNotification(listener: WGNotificationUpdater){
        GlobalScope.launch {
            try{
                val statistics = VPNMonitor.getInstance().activeTunnel?.getStatisticsAsync()
                var key : Key? = null
                VPNMonitor.getInstance().activeTunnel?.let {
                    // If the peer list is empty, first() throws. The catch below records it, and
                    // no update is sent.
                    key = it.getConfigAsync()?.peers?.first()?.publicKey
                }
                statistics?.let {
                    val peer = it.peer(key)
                    // A peer with no statistics counts as 0 bytes.
                    rx = peer?.rxBytes() ?: 0
                    tx = peer?.txBytes() ?: 0
                    listener.updateNotifications("Active.", "\u2193 ${QuantityFormatter.formatBytes((rx - rxPrevious) / WGService.interval)}/s ${QuantityFormatter.formatBytes(rx)}   \u2191 ${QuantityFormatter.formatBytes((tx - txPrevious)/WGService.interval)}/s ${QuantityFormatter.formatBytes(tx)}")
                    // Saved only after the text is sent, so the next refresh measures from these
                    // values.
                    rxPrevious = rx
                    txPrevious = tx
                }
            }catch ( e : Throwable){
                Firebase.crashlytics.recordException(e)
                e.printStackTrace()
            }

        }
    }


}
