package app.timers;

import com.greedygame.commons.PausableCountDownTimer;
import com.greedygame.commons.utils.Logger;
import com.greedygame.core.network.model.responses.Ad;

import app.timers.session.AdSession;

/**
 * Triggers the refresh of the ad after the specified amount of time.
 */
public final class RefreshTimer extends PausableCountDownTimer {
    public final AdRefresher adRefresher;

    public RefreshTimer(AdRefresher adRefresher, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.adRefresher = adRefresher;
    }

    @Override
    public void onFinish() {
        // Stays null, and is logged as "null", when there is no session or the session has no ad.
        String sessionId = null;
        // The refresher's timer reference is cleared before refresh() runs, so the refresher no
        // longer holds this finished timer.
        adRefresher.refreshTimer = null;
        AdSession adSession = adRefresher.getAdSession();
        if (adSession != null) {
            Ad ad = adSession.ad;
            if (ad != null) {
                sessionId = ad.getSessionId();
            }
        }
        Logger.d("PausableCountDownTimer", "Timer Finished " + sessionId + " Refresh Policy "
                + this.adRefresher.refreshPolicy);
        this.adRefresher.refresh();
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }
}
