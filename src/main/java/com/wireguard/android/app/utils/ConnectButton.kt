/*
 * Drives the connect button's look from VPN state on one activity. init caches the activity and
 * its views by id; updating, connected, disconnected and updateText each return early unless that
 * activity exists and is not destroyed, and post their view changes to the UI thread. updating
 * shows the loading layout with a blink animation, while connected and disconnected swap in the
 * none animation and hide it. Each state also sets its own ring drawable and icon tint.
 */
package com.wireguard.android.app.utils

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.wireguard.android.R

@SuppressLint("StaticFieldLeak")
object ConnectButton
{
    const val DISCONNECTED_STATUS = "Tap to Connect"
    const val CONNECTED_STATUS = "Connection Secured"


    // These view references are filled by init and stay null before it; every use of them is
    // null-safe.
    private var vpn_connect_outer: LinearLayout? = null
    private var connect_button_loading: RelativeLayout? = null
    private var connect_button_image: ImageView? = null
    private var vpn_status_text: TextView? = null
    private var mActivity: AppCompatActivity? = null


    fun isActive():Boolean
    {
        if(mActivity == null) return false

        // Holding the activity keeps it reachable after destruction, so this check stops updates
        // to views of a dead screen.
        return (!mActivity!!.isDestroyed)
    }



    fun init(mActivity: AppCompatActivity)
    {
        ConnectButton.mActivity = mActivity

        // A lookup returns null when the current layout lacks that id, which makes later updates
        // to that view silent.
        vpn_connect_outer = mActivity.findViewById<LinearLayout>(R.id.vpn_connect_outer)
        connect_button_loading = mActivity.findViewById<RelativeLayout>(R.id.connect_button_loading)
        connect_button_image = mActivity.findViewById<ImageView>(R.id.connect_button_image)
        vpn_status_text = mActivity.findViewById<TextView>(R.id.vpn_text)

    }

    fun updating(status: String)
    {
        if(!isActive()) return

        mActivity?.runOnUiThread {
            vpn_connect_outer?.setBackgroundResource(R.drawable.wg_connect_button_circle_outer)
            connect_button_image?.setColorFilter(Color.argb(255, 60, 224, 13))
            vpn_status_text?.setText(status)
            startAnimating(connect_button_loading)
        }
    }

    fun connected(status: String)
    {
        if(!isActive()) return

        mActivity?.runOnUiThread {

            vpn_connect_outer?.setBackgroundResource(R.drawable.wg_connect_button_circle_outer_active)
            connect_button_image?.setColorFilter(Color.argb(255, 120, 224, 13))
            vpn_status_text?.setText(status)

            stopAnimating(connect_button_loading)

        }

    }

    fun disconnected(status: String)
    {
        if(!isActive()) return

        mActivity?.runOnUiThread {

            vpn_connect_outer?.setBackgroundResource(R.drawable.wg_connect_button_circle)
            connect_button_image?.setColorFilter(Color.argb(255, 243, 243, 243))
            vpn_status_text?.setText(status)

            stopAnimating(connect_button_loading)

        }

    }

    fun updateText(status: String)
    {
        if(!isActive()) return

        mActivity?.runOnUiThread {
            vpn_status_text?.setText(status)

        }

    }


    private fun startAnimating(layout: RelativeLayout?)
    {
        layout?.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.blink))
        layout?.visibility = View.VISIBLE
    }


    fun stopAnimating(layout: RelativeLayout?)
    {
        // Replacing the running blink with the none animation stops it before the layout goes
        // GONE.
        layout?.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.none))
        layout?.visibility = View.GONE
    }
}
