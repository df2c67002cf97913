/*
 * Shows toasts one at a time: each call cancels the previous toast from this helper before showing
 * the new one.
 */
package com.wireguard.android.app.utils

import android.content.Context
import android.widget.Toast

class Flash
{

    companion object {
        private var toast: Toast? = null

        fun makeText(context: Context, message: String, duration: Int)
        {
            if (toast != null) toast!!.cancel()

            toast = Toast.makeText(context, message, duration)
            toast?.show()
        }
    }


}
