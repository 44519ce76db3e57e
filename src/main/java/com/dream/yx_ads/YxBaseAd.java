/*
 * Base for one ad object driven over its own Flutter method channel, wrapping one ad SDK client
 * (AdClient) at a time. excuted routes each incoming call by its method name, through reflection,
 * to a handler taking a MethodCall on the runtime class or an ancestor, and answers with the
 * handler's return value. Request data comes from the latest argument map, whose "request" entry
 * holds pid, userId and options. A subclass takes a key from nextRequestSeq before loading and
 * checks it with isRequestActive in callbacks, so destroy or invalidateRequests silences older
 * requests. Events flow back to Dart through invokeEvent.
 */
package com.dream.yx_ads;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.youxiao.ssp.ad.bean.SSPAd;
import com.youxiao.ssp.ad.core.AdClient;
import com.youxiao.ssp.core.SSPSdk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
class YxBaseAd {
    /**
     * Passed to SSPSdk.setDownloadConfirmPolicy each time recreateClient builds a client.
     */
    private static final int DOWNLOAD_CONFIRM_POLICY_REQUIRE_CONFIRM = 1;
    /** onAdFailed codes of the plugin's own: no activity or placement id, and show before load. */
    static final int ERROR_CANNOT_REQUEST = 1001;
    static final int ERROR_NOT_READY = 1002;

    protected MethodChannel adChannel;
    protected FlutterPlugin.FlutterPluginBinding binding;
    protected AdClient adClient;
    protected Activity activity;
    /**
     * Starts as an empty immutable map so the getters return defaults before setup runs.
     */
    protected Map<String, Object> params = Collections.emptyMap();

    /**
     * Only replaced when a later argument map carries a uniqId; an update without one keeps the
     * previous value.
     */
    protected String uniqId = "";
    protected boolean ready = false;
    /**
     * Generation counter: a request key stays live only while it equals this value, and
     * nextRequestSeq, invalidateRequests and markDestroyed each advance it.
     */
    protected int requestSeq = 0;
    protected boolean destroyed = false;

    /**
     * Clearing destroyed here lets an instance that was destroyed earlier load again once set up
     * anew.
     */
    void setup(MethodChannel channel, Map<String, Object> params, FlutterPlugin.FlutterPluginBinding binding, Activity activity) {
        this.adChannel = channel;
        this.binding = binding;
        this.activity = activity;
        this.destroyed = false;
        updateArguments(params);
    }

    void updateActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces params wholesale rather than merging, so a later call without a "request" entry
     * leaves the placement id as "".
     */
    void updateArguments(Map<String, Object> arguments) {
        if (arguments == null) {
            arguments = Collections.emptyMap();
        }
        this.params = arguments;

        String newUniqId = getArgument(arguments, "uniqId");
        if (newUniqId != null) {
            this.uniqId = newUniqId;
        }
    }

    void dispose() {
        destroyInternal();
        this.ready = false;
    }

    /**
     * For example a call named "isReady" resolves to isReady(MethodCall) and answers the ready
     * flag; a name with no matching handler answers notImplemented, and an exception thrown inside
     * the handler arrives wrapped in InvocationTargetException and is answered as YX_AD_ERROR.
     */
    void excuted(MethodCall call, MethodChannel.Result result) {
        Method method = findMethod(call.method);
        if (method == null) {
            result.notImplemented();
            return;
        }

        try {
            // Lets handlers that are not public, such as private ones in a subclass, be invoked as
            // well.
            method.setAccessible(true);
            Object returnValue = method.invoke(this, call);
            result.success(returnValue);
        } catch (IllegalAccessException | InvocationTargetException e) {
            result.error("YX_AD_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Walks from the runtime class up the superclass chain, so a subclass override is found before
     * the default here; only methods with exactly one MethodCall parameter match, and null comes
     * back when none is found.
     */
    private Method findMethod(String name) {
        Class<?> cls = this.getClass();
        while (cls != null) {
            try {
                return cls.getDeclaredMethod(name, MethodCall.class);
            } catch (NoSuchMethodException e) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Default answers null; ad types override this and showAd.
     */
    public Object load(MethodCall call) {
        return null;
    }

    public Object showAd(MethodCall call) {
        return null;
    }

    public Object isReady(MethodCall call) {
        return ready;
    }

    public Object destroy(MethodCall call) {
        destroyInternal();
        return null;
    }

    /**
     * The destroyed flag and counter are changed before the client is released, so every key
     * handed out earlier already fails isRequestActive.
     */
    protected void destroyInternal() {
        markDestroyed();
        releaseClient();
        ready = false;
    }

    /**
     * Drops any previous client first, sets the download policy, then builds a client on the
     * current activity, which canRequest expects to be non-null.
     */
    protected AdClient recreateClient() {
        releaseClient();
        ensureAdExternalActionConfirmPolicy();
        adClient = new AdClient(activity);
        return adClient;
    }

    protected void ensureAdExternalActionConfirmPolicy() {
        SSPSdk.setDownloadConfirmPolicy(DOWNLOAD_CONFIRM_POLICY_REQUIRE_CONFIRM);
    }

    protected void releaseClient() {
        if (adClient != null) {
            adClient.release();
            adClient = null;
        }
    }

    /**
     * Also clears destroyed, so a load after destroy works: with requestSeq 3 this returns 4, and
     * a later markDestroyed makes it 5, leaving key 4 inactive.
     */
    protected int nextRequestSeq() {
        destroyed = false;
        return ++requestSeq;
    }

    protected void invalidateRequests() {
        requestSeq++;
    }

    protected void markDestroyed() {
        destroyed = true;
        requestSeq++;
    }

    protected boolean isDestroyed() {
        return destroyed;
    }

    protected boolean isRequestActive(int requestKey) {
        return !destroyed && requestKey == requestSeq;
    }

    /**
     * An empty pid counts the same as a missing one.
     */
    protected boolean canRequest() {
        return activity != null && !TextUtils.isEmpty(getPlacementId());
    }

    protected String getPlacementId() {
        String placementId = getArgument(getRequestMap(), "pid");
        return placementId == null ? "" : placementId;
    }

    protected String getUserId() {
        String userId = getArgument(getRequestMap(), "userId");
        return userId == null ? "" : userId;
    }

    protected Map<String, String> getOptions() {
        Map<String, String> options = getArgument(getRequestMap(), "options");
        return options == null ? Collections.emptyMap() : options;
    }

    /**
     * Every request field is read from params["request"]; a missing or non-map value gives an
     * empty map, so pid and userId read as "" and options as empty.
     */
    protected Map<String, Object> getRequestMap() {
        Map<String, Object> request = getArgument(params, "request");
        return request == null ? Collections.emptyMap() : request;
    }

    /**
     * Reads top-level params, not the request map; any Number is accepted, so an Integer 320 gives
     * 320.0.
     */
    protected double getDoubleArg(String key, double defaultValue) {
        Number value = getArgument(params, key);
        return value == null ? defaultValue : value.doubleValue();
    }

    protected void invokeEvent(String name, Map<String, Object> params) {
        try {
            // Events sent before setup has given a channel are dropped.
            if (adChannel != null) {
                adChannel.invokeMethod(name, params);
            }
        } catch (RuntimeException ignored) {
            // Failures while delivering events to Flutter are ignored.
        }
    }

    protected void invokeEmptyEvent(String name) {
        invokeEvent(name, null);
    }

    protected void invokeError(int code, String message) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        // A null message is sent as "" so Dart always receives a string.
        params.put("message", message == null ? "" : message);
        invokeEvent("onAdFailed", params);
    }

    protected Map<String, Object> createSizeArgs(int width, int height) {
        Map<String, Object> params = new HashMap<>();
        params.put("width", width);
        params.put("height", height);
        return params;
    }

    protected Map<String, Object> createAdInfoArgs(SSPAd ad) {
        Map<String, Object> params = new HashMap<>();
        // A null ad yields an empty map; otherwise each field is present, with null fields sent as
        // "".
        if (ad == null) {
            return params;
        }

        params.put("adId", safeString(ad.getAdId()));
        params.put("title", safeString(ad.getTitle()));
        params.put("desc", safeString(ad.getDesc()));
        return params;
    }

    protected String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * On API 30 and later puts back the bars' visibility and behaviour; a null value is left as it is.
     */
    static void restoreSystemBars(Window window, Boolean statusBarsVisible, Boolean navigationBarsVisible,
                                  Integer systemBarsBehavior) {
        // VERSION_CODES.R is API 30, where Window.getInsetsController first exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || window.getInsetsController() == null) {
            return;
        }
        WindowInsetsController controller = window.getInsetsController();
        if (systemBarsBehavior != null) {
            controller.setSystemBarsBehavior(systemBarsBehavior);
        }
        if (statusBarsVisible != null) {
            if (statusBarsVisible) {
                controller.show(WindowInsets.Type.statusBars());
            } else {
                controller.hide(WindowInsets.Type.statusBars());
            }
        }
        if (navigationBarsVisible != null) {
            if (navigationBarsVisible) {
                controller.show(WindowInsets.Type.navigationBars());
            } else {
                controller.hide(WindowInsets.Type.navigationBars());
            }
        }
    }

    /**
     * A view must leave its old parent before it can be added to another ViewGroup, or Android's
     * addView throws IllegalStateException.
     */
    protected static void detachFromParent(View view) {
        if (view == null || !(view.getParent() instanceof ViewGroup)) {
            return;
        }
        ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * The cast is unchecked, so the caller's declared type is assumed; a non-map container or an
     * absent key gives null.
     */
    static <T> T getArgument(Object params, String key) {
        if (params instanceof Map) {
            return (T) ((Map<?, ?>) params).get(key);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> getArguments(Object params) {
        // Null or non-map call arguments give an empty immutable map, so later lookups return null
        // instead of failing.
        if (params instanceof Map) {
            return (Map<String, Object>) params;
        }
        return Collections.emptyMap();
    }
}
