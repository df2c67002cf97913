/*
 * Hands each click on its view to the controller's goToMainActivity, so a tap can end the wait
 * early.
 */
package com.wireguard.android.app.controller

import android.view.View

class LaunchActivityControllerClickListener(controller: LaunchActivityController) : View.OnClickListener {
    private val controller = controller


    override fun onClick(view: View?) {
        controller.goToMainActivity()
    }
}
