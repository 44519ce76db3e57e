/*
 * Reads the file named by the script property and turns each line into one action on a Host
 * started from MainActivity. The actions are channel calls as Dart would make them, starting a
 * requested service, touches, screen off, idle time, activity lifecycle steps, platform views,
 * focus changes and a dump of the added windows. Each action is echoed with "> " before it runs
 * and its result with "= " after, and messages native code sends to Dart print with "<- " as they
 * arrive. A MediaHost serves a media folder for the run, and its base URL replaces {media} in each
 * line.
 */
package com.example.qingcheng;

import android.view.View;
import android.view.WindowManager;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugins.videoplayer.MediaHost;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from MainActivity and plays the host's and the Dart side's part from the script
 * named by -Dscript (see README.md). Run only with -Dtest=AppDriver.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDriver {
  @Test
  public void run() throws Exception {
    // The device's decoders, and the media under src/test/resources/media served on 127.0.0.1 as {media}.
    MediaHost.installCodecs();
    // A relative path, so it resolves against the working directory the test runs in.
    MediaHost media = new MediaHost(Paths.get("src/test/resources/media").toAbsolutePath());
    Host host = new Host(line -> System.out.println("<- " + line));
    for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
      // The placeholder is replaced and the line trimmed before the blank and comment checks.
      line = line.trim().replace("{media}", media.baseUrl);
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      // The limit of 4 keeps everything after the third word in word[3], spaces included. For
      // example, "call ch m {"a": 1}" gives word[3] = {"a": 1}, which is then parsed as JSON.
      String[] word = line.split("\\s+", 4);
      switch (word[0]) {
        case "call":
          // Without a fourth word the call carries null arguments.
          Object args = word.length > 3 ? DartSide.json(word[3]) : null;
          System.out.println("= " + host.dart.call(word[1], word[2], args));
          break;
        case "listen":
          System.out.println("= " + host.dart.call(word[1], "listen", null));
          break;
        case "service":
          System.out.println(host.startRequestedService() ? "= service started" : "= no service requested");
          break;
        case "touch":
          // Split again without a limit because a touch can carry any number of coordinates. For
          // example, "touch pointer-down 300 550 500 550" gives the action in parts[1] and four
          // values, which are two pointers.
          String[] parts = line.split("\\s+");
          float[] xy = new float[parts.length - 2];
          for (int i = 0; i < xy.length; i++) {
            xy[i] = Float.parseFloat(parts[i + 2]);
          }
          host.touch(parts[1], xy);
          break;
        case "screen-off":
          host.screenOff();
          break;
        case "idle":
          // The done check never succeeds, so this passes the full N ms in 10 ms steps.
          host.runUntil(Long.parseLong(word[1]), () -> false);
          break;
        case "activity":
          switch (word[1]) {
            case "pause": host.activity.pause(); break;
            case "resume": host.activity.resume(); break;
            case "recreate": host.activity.recreate(); break;
            // Steps through pause, stop and destroy in that order to reach destroyed from a
            // running activity.
            case "destroy": host.activity.pause().stop().destroy(); break;
            default: throw new IllegalArgumentException(line);
          }
          // Runs the work the lifecycle change posted, so the next line sees its effects.
          host.idle(0);
          break;
        case "view":
          // The line has the form "view <type> <id> [json]": it creates a platform view of that
          // registered type with that id and creation parameters, then prints its view tree.
          PlatformView view = host.engine().getPlatformViewsController().createView(
              host.activity.get(), Integer.parseInt(word[2]), word[1], word.length > 3 ? DartSide.json(word[3]) : null);
          System.out.println("= view " + Host.describe(view.getView()));
          break;
        case "dispose-view":
          host.engine().getPlatformViewsController().disposeView(Integer.parseInt(word[1]));
          host.idle(0);
          break;
        case "focus":
          host.activity.windowFocusChanged(Boolean.parseBoolean(word[1]));
          host.idle(0);
          break;
        case "windows":
          // Covers every view added to the window manager, in the order they were added, with its
          // layout position and size in px.
          for (View window : Host.windows()) {
            WindowManager.LayoutParams params = Host.params(window);
            System.out.println("= window " + window.getClass().getSimpleName() + " x=" + params.x
                + " y=" + params.y + " width=" + params.width + " height=" + params.height);
          }
          break;
        default:
          throw new IllegalArgumentException("unknown action: " + line);
      }
    }
    media.close();
  }
}
