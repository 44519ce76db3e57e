/*
 * Runs the ad plugin through host.dart. Calls go in by channel and method, and each event received
 * is recorded as a line "channel method arguments". Each ad's events arrive on its own channel,
 * such as "com.yuntu/reward.r0", which the events helper filters by. Before each test the SDK's
 * static initialized flag is reset by reflection and a new Host is built. The tests cover init and
 * view availability, registration failure, reward, interstitial, splash, the banner and native
 * platform views, and activity changes.
 */
package com.example.qingcheng;

import static com.example.qingcheng.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dream.yx_ads.YxAdsPlugin;
import com.youxiao.ssp.core.SSPSdk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewsController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  private Host host;

  @Before
  public void startApp() throws Exception {
    // The SDK's state lives as long as the process; each test starts as a fresh one.
    Field initialized = SSPSdk.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.set(null, false);
    host = new Host();
  }

  private void init() {
    host.dart.call(YxAdsPlugin.MAIN_CHANNEL, "init", args("appId", "media-1", "channelId", "store"));
  }

  private DartSide.Reply call(String channel, String method, String uniqId, String pid) {
    // Without a pid no request map is sent, which is the form isReady, showAd and destroy use.
    Map<String, Object> args = args("uniqId", uniqId);
    if (pid != null) {
      args.put("request", args("pid", pid));
    }
    DartSide.Reply reply = host.dart.call(channel, method, args);
    host.idle(0);
    return reply;
  }

  /** The events that reached the Dart side on one ad's channel, as "method arguments". */
  private List<String> events(String adChannel) {
    // The trailing space keeps "b1" from also matching the events of "b10".
    return host.dart.received.stream().filter(line -> line.startsWith(adChannel + " "))
        .map(line -> line.substring(adChannel.length() + 1)).collect(Collectors.toList());
  }

  private List<String> names(String adChannel) {
    // Keeps the first token, so "onAdSucceed null" becomes "onAdSucceed".
    return events(adChannel).stream().map(line -> line.split(" ")[0]).collect(Collectors.toList());
  }

  private ViewGroup content() {
    return host.activity.get().findViewById(android.R.id.content);
  }

  @Test
  public void mainChannelInitsAndAnswersViewAvailability() {
    String main = YxAdsPlugin.MAIN_CHANNEL;
    // Before init the SDK refuses requests; after it the same request loads.
    call(YxAdsPlugin.REWARD_CHANNEL, "load", "r0", "reward-1");
    // Before init the failure comes back as an event on the ad's channel, not as an error reply.
    assertEquals(Arrays.asList("onAdFailed {code=9999, message=SDK not initialized}"), events("com.yuntu/reward.r0"));
    init();
    call(YxAdsPlugin.REWARD_CHANNEL, "load", "r0", "reward-1");
    // Index 1, because the failure from before init is index 0.
    assertEquals("onAdSucceed null", events("com.yuntu/reward.r0").get(1));
    assertEquals(true, host.dart.call(main, "isPlatformViewAvailable", args("viewType", YxAdsPlugin.BANNER_VIEW_ID)).value);
    assertEquals(true, host.dart.call(main, "isPlatformViewAvailable", args("viewType", YxAdsPlugin.NATIVE_VIEW_ID)).value);
    assertEquals(false, host.dart.call(main, "isPlatformViewAvailable", args("viewType", "other")).value);
    assertTrue(host.dart.call(main, "setGDPRStatus", args("status", true)).answered);
    assertTrue(host.dart.call(main, "setCustomBid", null).answered);
    assertTrue(host.dart.call(main, "unknown", null).notImplemented);
    // On an ad channel, an unknown method and a failing one answer, and so does a malformed pid.
    assertTrue(host.dart.call(YxAdsPlugin.REWARD_CHANNEL, "unknown", args("uniqId", "r0")).notImplemented);
    // An integer pid gets an error reply instead of a failure event.
    assertEquals("YX_AD_ERROR", host.dart.call(YxAdsPlugin.REWARD_CHANNEL, "load",
        args("uniqId", "r0", "request", args("pid", 5))).error);
  }

  @Test
  public void aDelegateThatFailsLeavesTheFallbackHandler() {
    // Forwards everything to the engine's messenger, but refuses to register the banner channel.
    BinaryMessenger engineSide = host.engine().getDartExecutor();
    BinaryMessenger failing = new BinaryMessenger() {
      @Override
      public void send(String channel, MethodCall call, MethodChannel.Result result) {
        engineSide.send(channel, call, result);
      }

      @Override
      public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (channel.equals(YxAdsPlugin.BANNER_CHANNEL)) {
          throw new IllegalStateException("no banner channel");
        }
        engineSide.setMessageHandler(channel, handler);
      }
    };
    new YxAdsPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(
        Host.context(), failing, new PlatformViewsController()));
    // With the banner registration failed, the main channel reports the banner view as unavailable
    // and refuses init.
    assertEquals(false, host.dart.call(YxAdsPlugin.MAIN_CHANNEL, "isPlatformViewAvailable",
        args("viewType", YxAdsPlugin.BANNER_VIEW_ID)).value);
    assertEquals("YX_PLUGIN_UNAVAILABLE", host.dart.call(YxAdsPlugin.MAIN_CHANNEL, "init", args("appId", "a")).error);
  }

  @Test
  public void rewardVideoLoadsShowsAndRewardsOnItsChannel() {
    init();
    String channel = "com.yuntu/reward.r1";
    call(YxAdsPlugin.REWARD_CHANNEL, "load", "r1", "reward-1");
    assertEquals(true, call(YxAdsPlugin.REWARD_CHANNEL, "isReady", "r1", null).value);
    call(YxAdsPlugin.REWARD_CHANNEL, "showAd", "r1", null);
    assertEquals(Arrays.asList("onAdSucceed", "onAdExposure", "onVideoComplete", "onAdReward", "onAdClose"), names(channel));
    // Index 3 is onAdReward, which carries the pid as adId and the completion flag.
    assertTrue(events(channel).get(3).contains("adId=reward-1"));
    assertTrue(events(channel).get(3).contains("completed=true"));
    assertEquals(false, call(YxAdsPlugin.REWARD_CHANNEL, "isReady", "r1", null).value);
    call(YxAdsPlugin.REWARD_CHANNEL, "destroy", "r1", null);
    // Showing without a load, and loading without a pid, fail at once.
    call(YxAdsPlugin.REWARD_CHANNEL, "showAd", "r1", null);
    call(YxAdsPlugin.REWARD_CHANNEL, "load", "r2", "");
    // Index 5 follows the five events above: showAd after destroy fails with 1002, and a load with
    // an empty pid fails with 1001.
    assertTrue(events(channel).get(5).startsWith("onAdFailed {code=1002"));
    assertTrue(events("com.yuntu/reward.r2").get(0).startsWith("onAdFailed {code=1001"));
    // A call without a uniqId is answered with an error reply.
    assertTrue(host.dart.call(YxAdsPlugin.REWARD_CHANNEL, "load", args("request", args("pid", "p"))).error != null);
  }

  @Test
  public void interstitialRestoresTheHostWindowAfterItCloses() {
    init();
    String channel = "com.yuntu/interstitial.i1";
    call(YxAdsPlugin.INTERSTITIAL_CHANNEL, "load", "i1", "inter-1");
    assertEquals(true, call(YxAdsPlugin.INTERSTITIAL_CHANNEL, "isReady", "i1", null).value);
    // The ad takes the window full screen while it shows.
    host.activity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    call(YxAdsPlugin.INTERSTITIAL_CHANNEL, "showAd", "i1", null);
    assertEquals(Arrays.asList("onAdSucceed", "onAdExposure", "onAdClose"), names(channel));
    // After the close, the full-screen bit is cleared from the window flags.
    assertEquals(0, host.activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Test
  public void splashCoversTheContentAndClosesWhenTheWindowHasFocusAgain() {
    init();
    String channel = "com.yuntu/splash.s1";
    int children = content().getChildCount();
    call(YxAdsPlugin.SPLASH_CHANNEL, "load", "s1", "splash-1");
    // Loading a splash adds one view over the content.
    assertEquals(children + 1, content().getChildCount());
    assertEquals(true, call(YxAdsPlugin.SPLASH_CHANNEL, "isReady", "s1", null).value);
    host.activity.windowFocusChanged(false);
    call(YxAdsPlugin.SPLASH_CHANNEL, "showAd", "s1", null);
    assertEquals(Arrays.asList("onAdSucceed", "onAdExposure"), names(channel));
    // Showing removes that view, but the close event waits until the window regains focus.
    assertEquals(children, content().getChildCount());
    host.activity.windowFocusChanged(true);
    assertEquals(Arrays.asList("onAdSucceed", "onAdExposure", "onAdClose"), names(channel));

    // loadAdAndShow waits for focus, then loads and shows at once.
    host.activity.windowFocusChanged(false);
    call(YxAdsPlugin.SPLASH_CHANNEL, "loadAdAndShow", "s1", "splash-1");
    // Still three events while focus is lost: nothing has loaded yet.
    assertEquals(3, names(channel).size());
    host.activity.windowFocusChanged(true);
    host.idle(0);
    assertEquals(Arrays.asList("onAdSucceed", "onAdExposure", "onAdClose", "onAdSucceed", "onAdExposure", "onAdClose"),
        names(channel));
  }

  private View platformView(String viewType, int id, String uniqId) {
    // Builds the view through the engine's platform view factory for this type, passing the
    // uniqId.
    PlatformView view = host.engine().getPlatformViewsController()
        .createView(host.activity.get(), id, viewType, args("uniqId", uniqId));
    return view.getView();
  }

  @Test
  public void bannerViewHoldsTheLoadedAd() {
    init();
    assertEquals(0, ((ViewGroup) platformView(YxAdsPlugin.BANNER_VIEW_ID, 1, "b1")).getChildCount());
    host.dart.call(YxAdsPlugin.BANNER_CHANNEL, "load",
        args("uniqId", "b1", "width", 320, "height", 50, "request", args("pid", "banner-1")));
    host.idle(0);
    assertEquals(Arrays.asList("onAdSucceed null", "onAdRenderSuccess {width=320, height=50}"), events("com.yuntu/banner.b1"));
    FrameLayout container = (FrameLayout) platformView(YxAdsPlugin.BANNER_VIEW_ID, 2, "b1");
    // 320 logical pixels become 960, so the test display's density is 3.
    assertEquals(960, container.getLayoutParams().width);
    assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
    call(YxAdsPlugin.BANNER_CHANNEL, "showAd", "b1", null);
    // Index 2, after the success and render-success events.
    assertEquals("onAdExposure", names("com.yuntu/banner.b1").get(2));
    // A new load for the same uniqId renders into the container already on screen.
    call(YxAdsPlugin.BANNER_CHANNEL, "load", "b1", "banner-2");
    // The second load's two events follow the first three at indices 3 and 4.
    assertEquals(Arrays.asList("onAdSucceed", "onAdRenderSuccess"), names("com.yuntu/banner.b1").subList(3, 5));
    // Still one child: the earlier ad's view was removed before the new one rendered.
    assertEquals(1, container.getChildCount());
    assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
  }

  @Test
  public void nativeViewHoldsTheLoadedAdUntilDestroyed() {
    init();
    call(YxAdsPlugin.NATIVE_CHANNEL, "load", "n1", "native-1");
    FrameLayout container = (FrameLayout) platformView(YxAdsPlugin.NATIVE_VIEW_ID, 1, "n1");
    assertEquals(1, container.getChildCount());
    FrameLayout host2 = new FrameLayout(host.activity.get());
    // Gives the container a parent of its own. Disposing view 1 must detach it from there.
    host2.addView(container);
    host.engine().getPlatformViewsController().disposeView(1);
    assertEquals(null, container.getParent());
    call(YxAdsPlugin.NATIVE_CHANNEL, "destroy", "n1", null);
    // Destroy empties the container, and a view created for n1 afterwards is empty too.
    assertEquals(0, container.getChildCount());
    assertEquals(0, ((ViewGroup) platformView(YxAdsPlugin.NATIVE_VIEW_ID, 2, "n1")).getChildCount());
  }

  @Test
  public void adsFollowTheActivityThroughConfigChangesAndDetach() {
    init();
    host.activity.recreate();
    host.activity.windowFocusChanged(true);
    call(YxAdsPlugin.INTERSTITIAL_CHANNEL, "load", "i1", "inter-1");
    assertEquals(Arrays.asList("onAdSucceed"), names("com.yuntu/interstitial.i1"));
    // Between a config-change detach and the reattach no request can start.
    host.engine().getPlugins().detachFromActivity(true);
    call(YxAdsPlugin.SPLASH_CHANNEL, "load", "s1", "splash-1");
    assertTrue(events("com.yuntu/splash.s1").get(0).startsWith("onAdFailed {code=1001"));
    host.engine().getPlugins().attachToActivity(host.activity.get(), true);
    call(YxAdsPlugin.SPLASH_CHANNEL, "load", "s1", "splash-1");
    assertEquals("onAdSucceed", names("com.yuntu/splash.s1").get(1));
    // A full detach disposes every ad and channel.
    host.activity.pause().stop().destroy();
    assertTrue(host.dart.call(YxAdsPlugin.SPLASH_CHANNEL, "isReady", args("uniqId", "s1")).notImplemented);
    assertTrue(host.dart.call(YxAdsPlugin.MAIN_CHANNEL, "init", args("appId", "x")).notImplemented);
    // No splash view is left over the content.
    assertFalse(content().getChildCount() > 1);
  }
}
