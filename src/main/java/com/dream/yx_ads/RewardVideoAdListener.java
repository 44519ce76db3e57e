/*
 * Translates the reward video client's callbacks into calls on the owning RewardVideoAd. Several
 * SDK callbacks lead to one owner method; for instance, both playRewardVideoCompleted overloads
 * and onStatus type 6 call notifyVideoComplete, and the owner's flags keep each such event single
 * per request. Load success and failure write ready and requestStarted directly and send their
 * events without that guard.
 */
package com.dream.yx_ads;

import android.text.TextUtils;

import com.youxiao.ssp.ad.bean.SSPAd;
import com.youxiao.ssp.ad.listener.RewardVideoAdAdapter;

import java.util.Map;

class RewardVideoAdListener extends RewardVideoAdAdapter {
    RewardVideoAdListener(final RewardVideoAd ad) {
        super();
        this.owner = ad;
    }

    final RewardVideoAd owner;

    @Override
    public void loadRewardAdSuc(SSPAd sspAd) {
        owner.ready = true;
        owner.invokeEmptyEvent("onAdSucceed");
    }

    @Override
    public void loadRewardAdFail(String message) {
        // This failure gives no numeric code, so a fixed 9999 is reported with the message.
        owner.requestStarted = false;
        owner.ready = false;
        owner.invokeError(9999, message);
    }

    @Override
    public void loadRewardVideoSuc() {
        owner.ready = true;
        owner.invokeEmptyEvent("onAdSucceed");
    }

    @Override
    public void loadRewardVideoFail(int code, int extra) {
        owner.requestStarted = false;
        owner.ready = false;
        owner.invokeError(code, "loadRewardVideoFail extra=" + extra);
    }

    @Override
    public void startPlayRewardVideo() {
        owner.notifyAdExposure();
    }

    @Override
    public void playRewardVideoCompleted(int code) {
        owner.notifyVideoComplete();
    }

    @Override
    public void playRewardVideoCompleted(SSPAd sspAd) {
        owner.notifyVideoComplete();
    }

    @Override
    public void onReward(int code) {
        owner.dispatchReward(null, true, "", "");
    }

    @Override
    public void onReward(SSPAd sspAd, boolean plus, Map<String, Object> extras) {
        // The plus flag becomes the event's completed value.
        owner.dispatchReward(sspAd, plus, "", "");
    }

    @Override
    public void onReward(SSPAd sspAd, boolean plus) {
        owner.dispatchReward(sspAd, plus, "", "");
    }

    @Override
    public String getExtraData(SSPAd sspAd) {
        String extraData = owner.getOptions().get("extraData");
        // Empty or missing values become null, so an extraData option of "" reaches the SDK as
        // null.
        return TextUtils.isEmpty(extraData) ? null : extraData;
    }

    @Override
    public String getUserId(SSPAd sspAd) {
        String userId = owner.getUserId();
        return TextUtils.isEmpty(userId) ? null : userId;
    }

    @Override
    public void rewardVideoClick() {
        owner.invokeEmptyEvent("onAdClicked");
    }

    @Override
    public void rewardVideoClosed() {
        owner.notifyAdClose();
    }

    @Override
    public void onStatus(int status, int extra, int type, String message) {
        // Only types 3, 6 and 5 are handled, mapped to exposure, video complete and close; any
        // other status is ignored.
        if (type == 3) {
            owner.notifyAdExposure();
            return;
        }
        if (type == 6) {
            owner.notifyVideoComplete();
            return;
        }
        if (type == 5) {
            owner.notifyAdClose();
        }
    }
}
