/*
 * Main VPN screen: it builds its layout and MainActivityController, registers the controller as a
 * VPNMonitor status listener and gives VPNMonitor the launcher for the permission flow, whose
 * result calls afterPermissionApplied.
 */
package com.wireguard.android.app.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.wireguard.android.R
import com.wireguard.android.app.controller.MainActivityController
import com.wireguard.android.app.utils.VPNMonitor

class MainActivity : CoreActivity() {

    lateinit var controller : MainActivityController

    /**
     * Back sends the whole task to the background instead of finishing this activity.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.vpn_connect)

        controller = MainActivityController(this)
        controller.setup()
        VPNMonitor.getInstance().addVPNStatusChangeListener(controller)
        VPNMonitor.getInstance().addPermissionActivityResultLauncher(permissionActivityResultLauncher)
    }

    /**
     * Registered in a property initializer, so before the activity starts, as the result API
     * requires; the result code is ignored.
     */
    val permissionActivityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
        VPNMonitor.getInstance().afterPermissionApplied()
    }
    override fun onResume() {
        super.onResume()

        controller.validateAdCache()
    }
}
