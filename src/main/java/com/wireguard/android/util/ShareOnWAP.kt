/*
 * Opens a WhatsApp chat for the support contact read from remote config. An empty contact turns
 * the feature off through isWhatsAppEnabled.
 */
package com.wireguard.android.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.remoteconfig.RCValues

/**
 * Support over WhatsApp, with the contact that remote config gives.
 */
class ShareOnWAP(private val activity: Activity) {

    fun contactWhatsApp() {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + contact())))
    }

    companion object {
        /**
         * The contact is read again on each call, and trimming makes a value of only spaces count
         * as empty.
         */
        private fun contact(): String = RCFetcher.RC.getString(RCValues.WHATSAPP_SUPPORT_CONTACT).trim()

        fun isWhatsAppEnabled(): Boolean = contact().isNotEmpty()
    }
}
