package com.torvovex;

import android.content.Context;
import android.content.SharedPreferences;

public class ReconnectManager {

    public final SharedPreferences prefs;

    public ReconnectManager(Context context) {
        prefs = context.getSharedPreferences(
                "tunnel_proxy_preferences", Context.MODE_PRIVATE);
    }

    public final long getNextRetryTime() {
        long lastRetryTime = prefs.getLong("last_retry", 0);
        int lastRetryCount = prefs.getInt("last_retry_count", 0);
        return lastRetryTime + lastRetryCount * 1000L; // 1,2,3,4..etc.. seconds
    }

    public boolean shouldRetryNow() {
        long currentTime = System.currentTimeMillis();

        int retryCount = getRetryCount();
        System.out.println("tunnel proxy : retry count = "+retryCount);

        //The first retry is always allowed
        if(prefs.getLong("last_retry", 0)!=0) {
            //Retry only once the next retry time has passed
            if(getNextRetryTime()>=currentTime){
                System.out.println("tunnel proxy : retry invalid");
                return false;
            }
        }

        //Assumed to be a valid retry at this point
        prefs.edit().putLong("last_retry", currentTime).apply();


        //Guard for maximum 10secs retry
        //subsequent counter set to 1
        int newRetryCount = retryCount + 1;
        if (newRetryCount > 10) {
            // reset count to start at 1 second again
            newRetryCount = 1;
        }
        prefs.edit().putInt("last_retry_count", newRetryCount).apply();

        System.out.println("tunnel proxy : retry possible");

        return true;
    }

    public final int getRetryCount() {
        return prefs.getInt("last_retry_count", 0);
    }

    public long getRetryDelay() {
        return Math.abs(getNextRetryTime() - System.currentTimeMillis());
    }




}
