/*
 * Lets a test act as the Dart side of a FlutterEngine. The constructor installs a receiver that
 * records each message native code sends as "channel method arguments", passes it to a callback
 * and answers it with success. call and post send method calls to native handlers and return a
 * Reply that fills in when native code answers. json turns script text into the maps, lists and
 * scalars a method channel carries.
 */
package com.example.qingcheng;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Plays the Dart side over the Flutter stand-in's peer messenger: sends calls, records what native code sends. */
final class DartSide {
  final FlutterEngine engine;
  /**
   * Kept in arrival order; tests clear it to check only what comes after a given point.
   */
  final List<String> received = new ArrayList<>();

  DartSide(FlutterEngine engine, Consumer<String> onReceived) {
    this.engine = engine;
    engine.getDartExecutor().setDartReceiver((channel, call, result) -> {
      // Arguments print through string concatenation, so maps appear as {key=value} and null as
      // "null"; tests match this form.
      String line = channel + " " + call.method + " " + call.arguments;
      received.add(line);
      onReceived.accept(line);
      // Answering each message lets native code's result callbacks complete.
      result.success(null);
    });
  }

  DartSide(FlutterEngine engine) {
    this(engine, line -> {});
  }

  /** Sends a call, runs the main looper's due work, and returns the reply. */
  Reply call(String channel, String method, Object args) {
    Reply reply = post(channel, method, args);
    // Runs only tasks due at the current simulated time; delayed tasks stay queued.
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  /** Sends a call and returns its reply, leaving posted work to run later. */
  Reply post(String channel, String method, Object args) {
    Reply reply = new Reply();
    // The Reply is the result callback, so its fields fill in whenever native code answers,
    // possibly after this returns.
    new MethodChannel(engine.getDartExecutor().getDartSide(), channel).invokeMethod(method, args, reply);
    return reply;
  }

  boolean got(String prefix) {
    // A prefix match, so a test can leave off the rest of the arguments.
    return received.stream().anyMatch(line -> line.startsWith(prefix));
  }

  /**
   * Pairs alternate key and value; with an odd count the last key reads past the array and throws.
   * A repeated key keeps its last value.
   */
  static Map<String, Object> args(Object... pairs) {
    Map<String, Object> map = new java.util.HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  static Object json(String text) throws JSONException {
    // Wrapping the text in brackets lets any single JSON value parse, bare numbers and strings
    // included. For example, "5" becomes [5] and then 5; with "1, 2" only the 1 is kept.
    return plain(new JSONArray("[" + text + "]").get(0));
  }

  /**
   * Converts recursively. LinkedHashMap keeps keys in the order JSONObject yields them, and
   * JSONObject.NULL becomes a real null.
   */
  private static Object plain(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Map<String, Object> map = new java.util.LinkedHashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(object.get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(plain(array.get(i)));
      }
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }

  /**
   * answered stays false until native code replies. toString checks notImplemented first, then the
   * error code, then the success value. An error keeps only its code.
   */
  static final class Reply implements MethodChannel.Result {
    boolean answered;
    Object value;
    String error;
    boolean notImplemented;

    @Override
    public void success(Object result) {
      answered = true;
      value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      answered = true;
      error = errorCode;
    }

    @Override
    public void notImplemented() {
      answered = true;
      notImplemented = true;
    }

    @Override
    public String toString() {
      if (!answered) {
        return "(no reply yet)";
      }
      return notImplemented ? "notImplemented" : error != null ? "error " + error : "success " + value;
    }
  }
}
