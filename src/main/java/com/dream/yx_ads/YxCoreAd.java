/*
 * Keeps the live ad objects of one kind keyed by uniqId and routes Flutter calls to them. dispatch
 * finds the object for the call's uniqId or creates one, which builds the class through its
 * no-argument constructor, opens a channel named from the ad type and uniqId, runs setup and
 * stores it. Later calls with the same uniqId reach that same object until destroy removes it.
 * removeAdInstance and disposeAll tear objects down through dispose, and updateActivity hands a
 * new Activity to every object held.
 */
package com.dream.yx_ads;

import android.app.Activity;
import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
class YxCoreAd<T extends YxBaseAd> {
    /**
     * At most one object per uniqId; a removed id gets a fresh object on its next call.
     */
    private final Map<String, T> map = new HashMap<>();

    enum AdType {
        BANNER,
        NATIVE,
        REWARD,
        INTERSTITIAL,
        SPLASH
    }

    T getAdInstance(String uniqId) {
        return map.get(uniqId);
    }

    /**
     * Gives null when uniqId is empty or when construction or setup throws, so clazz needs an
     * accessible no-argument constructor; for BANNER with uniqId "b1" the channel is
     * "com.yuntu/banner.b1".
     */
    T createAdInstance(Class<? extends T> clazz, Map<String, Object> params,
                                              FlutterPlugin.FlutterPluginBinding flutterPluginBinding,
                                              AdType adType, Activity activity) {
        String uniqId = YxBaseAd.getArgument(params, "uniqId");
        if (TextUtils.isEmpty(uniqId)) {
            return null;
        }
        String channelName = channelName(adType, uniqId);
        if (TextUtils.isEmpty(channelName)) {
            return null;
        }
        try {
            T instance = clazz.getDeclaredConstructor().newInstance();
            MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), channelName);
            instance.setup(channel, params, flutterPluginBinding, activity);
            map.put(uniqId, instance);
            return instance;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hands a call on a type's channel to the instance for its uniqId, created on first use with
     * the call's arguments and otherwise given them, and removes that instance after destroy. A
     * call without uniqId answers an error.
     */
    void dispatch(Class<? extends T> clazz, MethodCall call, MethodChannel.Result result,
                  FlutterPlugin.FlutterPluginBinding flutterPluginBinding, AdType adType, Activity activity) {
        Map<String, Object> arguments = YxBaseAd.getArguments(call.arguments);
        String uniqId = YxBaseAd.getArgument(arguments, "uniqId");
        T instance = TextUtils.isEmpty(uniqId) ? null : map.get(uniqId);
        if (instance != null) {
            instance.updateArguments(arguments);
        } else {
            instance = createAdInstance(clazz, arguments, flutterPluginBinding, adType, activity);
        }
        if (instance == null) {
            result.error("YX_AD_ERROR", "uniqId is required", null);
            return;
        }
        instance.excuted(call, result);
        // Removal comes after excuted so the destroy handler runs first; dispose then runs
        // destroyInternal once more, which finds no client left to release.
        if ("destroy".equals(call.method)) {
            removeAdInstance(uniqId);
        }
    }

    /**
     * An id not in the map is ignored.
     */
    void removeAdInstance(String uniqId) {
        YxBaseAd adInstance = map.remove(uniqId);
        if (adInstance != null) {
            adInstance.dispose();
        }
    }

    void updateActivity(Activity activity) {
        for (T adInstance : map.values()) {
            adInstance.updateActivity(activity);
        }
    }

    void disposeAll() {
        // Disposes each object from a snapshot of the values, then clears the map so later
        // dispatches build new objects.
        List<T> copyInstances = new ArrayList<>(map.values());
        for (YxBaseAd ad : copyInstances) {
            ad.dispose();
        }
        map.clear();
    }


    private String channelName(AdType type, String uniqId) {
        switch (type) {
            case BANNER:
                return "com.yuntu/banner." + uniqId;

            case NATIVE:
                return "com.yuntu/native." + uniqId;

            case REWARD:
                return "com.yuntu/reward." + uniqId;

            case INTERSTITIAL:
                return "com.yuntu/interstitial." + uniqId;

            case SPLASH:
                return "com.yuntu/splash." + uniqId;
        }

        // The empty fallback is what createAdInstance treats as no channel; every current AdType
        // returns a name above.
        return "";
    }
}
