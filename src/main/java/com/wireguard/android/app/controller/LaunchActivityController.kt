/*
 * Runs the launch screen. It starts the remote config fetch, then either keeps the user on a
 * dialog that cannot be cancelled, asking them to update, or sends them on to MainActivity. setup
 * and both fetch callbacks call goHome, so the update check runs on the values held at start and
 * again after the fetch. When the tunnel is down and the loader timeout is nonzero, a background
 * thread fills the progress bar in half-second ticks before leaving; goToMainActivity is the
 * single exit for every path.
 */
package com.wireguard.android.app.controller

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView

import com.wireguard.android.Application
import com.wireguard.android.R
import com.wireguard.android.app.activity.LaunchActivity
import com.wireguard.android.app.activity.MainActivity
import com.wireguard.android.app.interfaces.EndpointHandler
import com.wireguard.android.app.interfaces.GetCurrentState
import com.wireguard.android.app.interfaces.RCFetchListner
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.remoteconfig.RCValues
import com.wireguard.android.app.servers.EndPointHelper
import com.wireguard.android.app.utils.CustomConfig
import com.wireguard.android.app.utils.Storage
import com.wireguard.android.app.utils.VPNMonitor
import com.wireguard.android.backend.Tunnel

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LaunchActivityController(private val launchActivity: LaunchActivity):
    RCFetchListner {

    private  lateinit var textView: TextView
    private  lateinit var progressBar: ProgressBar
    /**
     * Set on the first successful goToMainActivity. The loader thread, the tunnel state callback,
     * goHome and the click listener can all call it, so it keeps the main activity from opening
     * twice.
     */
    private var mainActivityStarted = false
    /**
     * Kept so goHome can tell whether a dialog is already on screen. Each Cancel replaces it with
     * a new dialog.
     */
    private var updateDialog: AlertDialog? = null
    private val randomTxt = arrayOf("Searching context", "Building context", "Searching for newer version",
        "Current version is goog to go", "Determining better server", "Server Determination Cmpleted", "Loaded all the possible servers",
        "Removed excluded servers", "Checking Ping time...", "Checking network speed...", "Ideal Context and Server found",
        "System Loading...", "Fetching configuration", "Determining Firewall type", "Selecting counter protocol",
        "Counter protocol Determined", "Network interface scan started", "Network interface scan completed", "All set to go."
    )

    private fun showProgress() {
        // A zero timeout skips the loader: goHome has already opened the main activity.
        if (RCFetcher.RC.getLong(RCValues.AD_LOADER_TIMEOUT) == 0L) return
        // Counts the 500 ms ticks in the timeout and splits 100 over them. A 5 s timeout gives
        // 5000 / 500 = 10 ticks and a step of 10. With integer division, 3 s gives 6 ticks and a
        // step of 16, so the bar passes 100 on the 7th tick.
        val progressStep = 100 / (RCFetcher.RC.getLong(RCValues.AD_LOADER_TIMEOUT) * 1000 / 500)
        // Only the UI-thread block reads and advances this index. Once the last message is shown,
        // the text stays on it while the bar keeps filling.
        var loaderTextIndex = AtomicInteger(0)

        Thread{
            // The loop ends once the bar reaches 100, or once the activity is gone; only a live
            // activity then goes to the main activity.
            while (this.isActivityAlive() && progressBar.progress < 100) {
                launchActivity.runOnUiThread {
                    progressBar.progress += progressStep.toInt()
                    if (loaderTextIndex.get() < randomTxt.size) {
                        textView.text = randomTxt[loaderTextIndex.getAndIncrement()]
                    }
                }
                Thread.sleep(500)
            }

            launchActivity.runOnUiThread {
                    if (isActivityAlive()) goToMainActivity()
            }
        }.start()
    }

    override fun RCFetchFailed() {
        goHome()
    }

    override fun RCFetchSuccess() {
        goHome()
        GlobalScope.launch(Dispatchers.Main) {
            val tm =Application.get().currentTunnelManager()
            val tunnels = tm.getTunnels()
            // A default tunnel is built only when none exists yet. Tunnels that already exist are
            // left untouched.
            if (tunnels.size> 0){
                return@launch
            }
            EndPointHelper.instance.newEndPoint(object: EndpointHandler{
                override fun endpointReady(endpoint: String) {
                    CustomConfig.generateConfig()
                    GlobalScope.launch(Dispatchers.Unconfined){
                        val wgConfig = CustomConfig.generateConfig()
                        tm.create(CustomConfig.DEF_CONFIG_NAME, wgConfig)
                    }
                }

                override fun endpointFailed() {
                    Log.d("sui", "endpoint failed")
                }
            })
        }
    }

    fun goHome() {
        if (isUpdateRequired()){
           // goHome runs again from the fetch callback: the dialog already shown stays the only one.
           if (updateDialog?.isShowing != true) showUpdateDialog()
        }
        else{
            Storage.instance.updateAdCache()
            // With a nonzero timeout, the loader thread started from setup opens the main activity
            // instead.
            if (RCFetcher.RC.getLong(RCValues.AD_LOADER_TIMEOUT) == 0L){
                goToMainActivity()
            }
        }
    }

    private fun isUpdateRequired() = RCFetcher.RC.getLong("app_min_version") > 20574L

    fun goToMainActivity(){
        // While an update is required the app stays on the update dialog; the main activity opens
        // once, whichever of the launch paths gets here first.
        if (isUpdateRequired() || mainActivityStarted) return
        mainActivityStarted = true
        val mainActivityIntent = Intent(this.launchActivity, MainActivity::class.java)
        this.launchActivity.startActivity(mainActivityIntent)
    }

    fun isActivityAlive():Boolean{
        return !(this.launchActivity.isFinishing || this.launchActivity.isDestroyed)
    }

    fun setup() {
        // RCFetchSuccess and RCFetchFailed both call goHome again. This first goHome acts on
        // whatever values RCFetcher.RC already holds.
        RCFetcher.instance.fetch(this)
        goHome()

        // Both views must be bound before the state callback can reach showProgress, because its
        // thread uses both lateinit fields.
        textView = launchActivity.findViewById(R.id.loading_texView)
        progressBar = launchActivity.findViewById(R.id.launchProgress)
        VPNMonitor.getInstance().checkCurrentState(object:
            GetCurrentState {
            override fun currentState(state: Tunnel.State) {
                // Only a down tunnel gets the timed loader. Any other state goes straight on.
                if (state == Tunnel.State.DOWN){
                    showProgress()
                }
                else{
                    goToMainActivity()
                }
            }
        })
    }

    fun showUpdateDialog() {
        // Build an AlertDialog
        val builder = AlertDialog.Builder(launchActivity)

        // Set the title for the dialog
        builder.setTitle("A New Update is Available")

        // Add the buttons
        builder.setPositiveButton("Update") { dialog, which ->
            // Open the Google Play Store page for the app
            launchActivity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + launchActivity.packageName))
            )
            // After dismissal isShowing is false, so the next goHome opens the dialog again while
            // an update is still required.
            dialog.dismiss()
        }
        // The button closes the current dialog and a fresh one takes its place, which leaves
        // Update as the only way forward.
        builder.setNegativeButton("Cancel") { dialog, which ->
            // Show the dialog again
            showUpdateDialog()
        }

        // Set the alert dialog to uncancelable
        builder.setCancelable(false)

        // Create and show the AlertDialog
        updateDialog = builder.show()
    }
}
