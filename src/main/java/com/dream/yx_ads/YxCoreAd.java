package com.dream.yx_ads;

import android.app.Activity;
import android.text.TextUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
class YxCoreAd<T extends YxBaseAd> {
    /**
     * Keyed by uniqId. Each entry owns its channel and client until it is removed or disposeAll
     * runs.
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
     * Returns null when uniqId is empty, the type has no channel name, or construction fails.
     * clazz needs a no-argument constructor.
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
        // Disposes over a snapshot, then clears the map, so nothing is left registered afterward.
        List<T> copyInstances = new ArrayList<>(map.values());
        for (YxBaseAd ad : copyInstances) {
            ad.dispose();
        }
        map.clear();
    }


    /**
     * The Dart side must listen on this exact name, for example "com.yuntu/banner.abc" for uniqId
     * "abc".
     */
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

        return "";
    }
}
