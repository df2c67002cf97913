package com.mitavio.widget;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;

/**
 * Shows a non-cancelable loading dialog over one activity, or, made without one, over the current
 * activity of Configuration at the time it is shown. Only hideLoading removes it.
 */
public class MitavioLoader {

    public String tag = "MitavioLoader";
    public Dialog dialog;
    public Activity mActivity;
    public TextView tvLoadingMessage;

    private boolean followsCurrentActivity;

    public MitavioLoader(Activity mActivity){

        this.mActivity = mActivity;

    }

    public MitavioLoader() {
        followsCurrentActivity = true;
    }

    public void showLoading(String message) throws NullPointerException {
        if (followsCurrentActivity) {
            mActivity = Configuration.getActivityContext();
        }
        // Showing a dialog for a finishing or destroyed activity fails, so in that case only a log
        // line is written.
        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
            // Each call replaces the stored dialog, which hideLoading dismisses, so the one shown
            // before is dismissed first.
            if (dialog != null) dialog.dismiss();
            dialog = new Dialog(mActivity);
            dialog.setOwnerActivity(mActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.loading);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setOwnerActivity(mActivity);
            tvLoadingMessage = dialog.findViewById(R.id.tv_loader_message);
            dialog.show();
            if (message!=null){
                setMessage(message);
            }

        }else{

            Log.e(tag,"Activity invalid : "+message);

        }

    }

    public void setMessage(String message){
        if (dialog==null){
            Log.i(tag,"Dialog in null");
            return;
        }
        if (mActivity!=null && !mActivity.isDestroyed() && !mActivity.isFinishing()){
            tvLoadingMessage.setText(message);
        }

    }

    /**
     * The reference is kept after dismissing, so setMessage still passes its null check
     * afterwards.
     */
    public void hideLoading(){
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
