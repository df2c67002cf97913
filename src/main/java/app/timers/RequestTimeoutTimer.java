package app.timers;

import android.os.CountDownTimer;

import com.greedygame.commons.utils.Logger;
import com.greedygame.core.network.model.requests.ApiRequest;
import com.greedygame.core.signals.AdInvalidSignal;

import app.signals.tasks.SignalSubmitTask;

/**
 * Bounds how long an ad request may run. On expiry it cancels the request, submits an invalid-ad
 * signal and reports the load as failed.
 */
public final class RequestTimeoutTimer extends CountDownTimer {
    public final AdLoader adLoader;

    public RequestTimeoutTimer(AdLoader adLoader, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.adLoader = adLoader;
    }

    @Override
    public void onFinish() {
        Logger.e(this.adLoader.tag, "Ad Request timed out as per setting.Cancelling request for " + this.adLoader.unitConfig.getUnitId());
        ApiRequest apiRequest = this.adLoader.apiRequest;
        if (apiRequest != null) {
            apiRequest.cancel();
        }
        // Cleared even when no request was pending, so the loader never keeps a request reference
        // after a timeout.
        this.adLoader.apiRequest = null;
        AdInvalidSignal signal = new AdInvalidSignal(0L, null, null, null, null, "Request Timed out wrt pub config", 31,
                null);
        new SignalSubmitTask(signal, null).submit();
        this.adLoader.onRequestFailed("Request Timed out wrt pub config");
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Ticks only log the remaining time.
        Logger.d(this.adLoader.tag, "network request timeout pending time " + millisUntilFinished);
    }
}
