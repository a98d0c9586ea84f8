// Stand-in for the AppLovin MAX SDK (not served here): what its full-screen ads share.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

/** Loads at once and, when shown, reports displayed and then hidden, as if the user closed it. */
abstract class FullscreenAd<L extends MaxAdListener> {
    final MaxAd ad = new MaxAd();
    L listener;
    private boolean ready = false;

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ready = true;
        if (listener != null) listener.onAdLoaded(ad);
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) {
            if (listener != null) listener.onAdDisplayFailed(ad, new MaxError());
            return;
        }
        // Not ready any more before the listener runs, since the listener may reload.
        ready = false;
        if (listener != null) {
            listener.onAdDisplayed(ad);
            whileShown();
            listener.onAdHidden(ad);
        }
    }

    void whileShown() {
    }
}
