/*
 * Relays the ad client's interstitial callbacks to the owning InterstitialAd as channel events. It
 * acts only while the sequence number it was created with is still the owner's active request, so
 * callbacks from a replaced or finished request change nothing.
 */
package com.dream.yx_ads;

import com.youxiao.ssp.ad.bean.SSPAd;
import com.youxiao.ssp.ad.listener.AdLoadAdapter;

class InterstitialAdListener extends AdLoadAdapter {
    InterstitialAdListener(final InterstitialAd ad, final int seq) {
        super();
        this.owner = ad;
        this.seq = seq;
    }

    final int seq;
    final InterstitialAd owner;

    @Override
    public void onAdLoad(SSPAd sspAd) {
        if (!owner.isRequestActive(seq)) {
            return;
        }
        owner.ready = true;
        owner.invokeEmptyEvent("onAdSucceed");
    }

    @Override
    public void onAdShow(SSPAd sspAd) {
        if (!owner.isRequestActive(seq)) {
            return;
        }
        // Showing uses up the ad, so showAd fails until the next load.
        owner.ready = false;
        owner.invokeEmptyEvent("onAdExposure");
    }

    @Override
    public void onAdClick(SSPAd sspAd) {
        if (!owner.isRequestActive(seq)) {
            return;
        }
        owner.invokeEmptyEvent("onAdClicked");
    }

    @Override
    public void onAdDismiss(SSPAd sspAd) {
        if (!owner.isRequestActive(seq)) {
            return;
        }
        owner.ready = false;
        owner.requestStarted = false;
        // Requests are invalidated first so any later callback for this sequence is ignored. The
        // client is then released and the host window restored before the close event goes out.
        owner.invalidateRequests();
        owner.releaseClient();
        owner.restoreHostWindowSystemUi();
        owner.invokeEmptyEvent("onAdClose");
    }

    @Override
    public void onError(int code, String message) {
        if (!owner.isRequestActive(seq)) {
            return;
        }
        owner.ready = false;
        owner.requestStarted = false;
        owner.invalidateRequests();
        owner.releaseClient();
        owner.restoreHostWindowSystemUi();
        owner.invokeError(code, message);
    }
}
