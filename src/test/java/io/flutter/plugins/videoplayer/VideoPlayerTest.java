package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.qingcheng.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
  private MediaHost media;
  private FlutterEngine engine;
  private final List<String> received = new ArrayList<>();

  @Before
  public void start() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    MediaHost.installCodecs();
    media = new MediaHost(Paths.get("src/test/resources/media").toAbsolutePath());
    Robolectric.buildActivity(MainActivity.class).setup();
    engine = com.example.qingcheng.FloatingWindowServiceV8.Companion.getFlutterEngine();
    engine.getDartExecutor().setDartReceiver((channel, call, result) -> {
      received.add(channel + " " + call.method + " " + call.arguments);
      result.success(null);
    });
  }

  @After
  public void stop() {
    media.close();
  }

  private Object call(String channel, String method, Object args) {
    Object[] out = new Object[1];
    new MethodChannel(engine.getDartExecutor().getDartSide(), channel).invokeMethod(method, args, new MethodChannel.Result() {
      public void success(Object r) { out[0] = r; }
      public void error(String c, String m, Object d) { out[0] = "error " + c + " " + m; }
      public void notImplemented() { out[0] = "notImplemented"; }
    });
    shadowOf(Looper.getMainLooper()).idle();
    return out[0];
  }

  private void run(long ms) throws Exception {
    for (long t = 0; t < ms; t += 10) {
      Thread.sleep(2);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  @Test
  public void plays() throws Exception {
    Map<String, Object> args = new HashMap<>();
    args.put("uri", media.baseUrl + "/sample.mkv");
    Object id = call("io.flutter.plugins.videoplayer", "create", args);
    System.out.println("DBG id=" + id);
    call("io.flutter.plugins.videoplayer/exo_plus/subtitleEvents_" + id, "listen", null);
    run(500);
    Map<String, Object> q = new HashMap<>();
    q.put("playerId", id);
    System.out.println("DBG tracks=" + call("io.flutter.plugins.videoplayer/exo_plus", "getTextTracks", q));
    System.out.println("DBG video=" + call("io.flutter.plugins.videoplayer/exo_plus", "getVideoFormatInfo", q));
    run(1500);
    q.put("trackId", "2_0");
    System.out.println("DBG select=" + call("io.flutter.plugins.videoplayer/exo_plus", "selectTextTrack", q));
    call("io.flutter.plugins.videoplayer", "play", q);
    for (int i = 0; i < 10; i++) { run(300); System.out.println("DBG pos=" + call("io.flutter.plugins.videoplayer", "position", q)); }
 System.out.println("DBG tracks2=" + call("io.flutter.plugins.videoplayer/exo_plus", "getTextTracks", q));
    System.out.println("DBG pos=" + call("io.flutter.plugins.videoplayer", "position", q));
    System.out.println("DBG video=" + call("io.flutter.plugins.videoplayer/exo_plus", "getVideoFormatInfo", q));
    q.put("trackId", "1_0");
    System.out.println("DBG audio=" + call("io.flutter.plugins.videoplayer/exo_plus", "getAudioTrackSupport", q));
    System.out.println("DBG caps=" + call("io.flutter.plugins.videoplayer/exo_plus", "getPlaybackCapabilities", q));
    for (String r : received) System.out.println("DBG recv " + r);
  }
}
