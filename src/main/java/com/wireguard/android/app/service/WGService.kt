package com.wireguard.android.app.service

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.wireguard.android.app.interfaces.WGNotificationUpdater
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.utils.AppManager
import com.wireguard.android.app.utils.VPNMonitor
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WGService : GoBackend.VpnService() , WGNotificationUpdater{


    companion object{
        lateinit var serviceIntent: Intent
        const val interval = 5
        /**
         * The start time travels as a string extra and is parsed back to a Long in onStartCommand.
         */
        fun startService(context: Context,startedon : Long){
            serviceIntent=Intent(context,WGService::class.java)
            serviceIntent.putExtra("startedon",startedon.toString())
            ContextCompat.startForegroundService(context,serviceIntent)
        }
        fun stopService(context:Context){
            context.stopService(Intent(context,WGService::class.java))
        }

    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }



    lateinit var service:WGService
    var startedon:Long = 0
    // True while this service's one watch loop runs; onDestroy clears it, which ends the loop.
    @Volatile private var watching = false

    override fun onDestroy() {
        watching = false
        // Marking the tunnel DOWN here also ends the watch loop on its next pass.
        VPNMonitor.getInstance().applyState(Tunnel.State.DOWN)
        super.onDestroy()
    }



    override fun onStartCommand(intent : Intent?,flags : Int, startId : Int) : Int{
        service = this
        // Without the extra, startedon is 0, so session length is measured from the epoch.
        startedon = intent?.getStringExtra("startedon")?.toLong() ?: 0
        // Id 1 is shared with updateNotifications, so later updates replace this notification
        // instead of adding one.
        startForeground(1, WGServiceHelper.instance.connectedNotification(this,startedon))
        // Runs off the main thread because watch sleeps between passes. A second start keeps the
        // loop already running.
        if (!watching) {
            watching = true
            Thread {
                watch()
            }.start()
        }



        return START_NOT_STICKY
    }




    // Refreshes the notification every interval and stops the VPN once the session exceeds the remote-configured limit
    private fun watch(){
        val state = VPNMonitor.getInstance().activeTunnel?.state
        if(state == Tunnel.State.DOWN || !watching) { watching = false; return } // already stopped
        WGServiceHelper.instance.updatedNotification(service)
        var currentTime = System.currentTimeMillis()
        var currentDuration = currentTime - startedon
        // Minutes to milliseconds: a limit of 30 gives 1,800,000 ms.
        var maxDuration = RCFetcher.RC.getLong("app_max_session_time") * 60 * 1000
        if (currentDuration > maxDuration){
            Log.i("SERVICE","currentDuration : $currentDuration")
            CoroutineScope(Dispatchers.IO).launch {
                VPNMonitor.getInstance().stopVPN()
                delay(500)
                // With no current activity the coroutine ends after stopping the VPN, without
                // exiting the process.
                val currentActivity = AppManager.instance.currentActivity ?: return@launch
                if(currentActivity.lifecycle.currentState == Lifecycle.State.DESTROYED)
                    System.exit(0)
            }
            // Runs at once, without waiting for the coroutine above.
            VPNMonitor.getInstance().stopProxy()
        }
        // This five-second pause matches interval, which the helper divides by to get per-second
        // rates.
        Thread.sleep(1000L * interval)
        Log.i("on_service","call")

        // A fresh thread instead of a direct call keeps the stack from growing. The loop stops
        // once the tunnel reports DOWN or the service is destroyed.
        Thread {
            watch()
        }.start()

    }




    override fun updateNotifications(title: String,content : String) {
        startForeground(1, WGServiceHelper.instance.buildNotification(title,content,startedon))
    }





}
