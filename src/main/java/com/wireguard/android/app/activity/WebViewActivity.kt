/*
 * Shows either the terms and conditions or the privacy policy in a WebView, chosen by the TYPE
 * extra. The bundled asset page loads first. When remote config holds a non-blank URL for that
 * document, a second load replaces it. The close icon finishes the activity.
 */
package com.wireguard.android.app.activity

import android.os.Bundle
import android.view.Window
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.wireguard.android.R
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.remoteconfig.RCValues

class WebViewActivity : AppCompatActivity() {

    lateinit var mActivity : WebViewActivity

    companion object{
        /**
         * Intent extra key: the value TERMS_AND_CONDITIONS picks the terms page, and any other
         * value, including none, falls back to the privacy policy.
         */
        const val LABEL = "TYPE"
        const val TERMS_AND_CONDITIONS = "TNC"
        const val PRIVACY_POLICY = "PPY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_webview)
        mActivity = this

        val mWebView : WebView = mActivity.findViewById(R.id.web_view)
        // LOAD_DEFAULT uses cached pages while they are valid and otherwise goes to the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT)
        val mText = mActivity.findViewById<TextView>(R.id.web_view_title)
        // Show the bundled page first, then switch to the remote one if configured
        if (intent.getStringExtra(LABEL) == TERMS_AND_CONDITIONS){
            mText.setText(R.string.terms_amp_conditions)
            mWebView.loadUrl("file:////android_asset/terms_and_conditions.html")
            // Remote config is read twice, once to test and once to load; an empty or blank value
            // keeps the asset page.
            if (RCFetcher.RC.getString(RCValues.APP_TERMS_AND_CONDITIONS).isNullOrBlank() == false){
                mWebView.loadUrl(RCFetcher.RC.getString(RCValues.APP_TERMS_AND_CONDITIONS))
            }
        }else{
            mText.setText(R.string.privacy_policy)
            mWebView.loadUrl("file:////android_asset/privacy_policy.html")
            if (RCFetcher.RC.getString(RCValues.APP_PRIVACY_POLICY).isNullOrBlank() == false){
                mWebView.loadUrl(RCFetcher.RC.getString(RCValues.APP_PRIVACY_POLICY))
            }
        }

        val mCross = mActivity.findViewById<ImageView>(R.id.close_web_view)
        mCross.setOnClickListener {
            mActivity.finish()
        }

    }
}
