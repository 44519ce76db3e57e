/*
 * Serves the files under a root folder over HTTP on a free loopback port, answering single
 * byte-range requests with 206, and registers a pass-through H.264 decoder with Robolectric's
 * codec shadows; close stops the server.
 */
package io.flutter.plugins.videoplayer;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's and the network's part for the video plugin: serves a folder on 127.0.0.1 (with
 * byte ranges), and gives the device a video decoder through Robolectric's shadows.
 */
public final class MediaHost implements AutoCloseable {
  private final HttpServer server;
  public final String baseUrl;

  public MediaHost(Path root) throws IOException {
    // Port 0 lets the system pick a free port, which baseUrl reads back once the server has
    // started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The leading slash is dropped before resolving, and the normalized path must still lie
      // under root, so a path that climbs out with .. gets 404.
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!file.startsWith(root) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      byte[] data = Files.readAllBytes(file);
      int from = 0;
      int to = data.length - 1;
      String range = exchange.getRequestHeaders().getFirst("Range");
      if (range != null && range.startsWith("bytes=")) {
        // Splitting with limit -1 keeps an empty end part: "bytes=100-" gives ["100", ""], so to
        // stays at the last index, and "bytes=100-199" on a 150-byte file clamps to index 149.
        String[] bounds = range.substring(6).split("-", -1);
        from = Integer.parseInt(bounds[0]);
        to = bounds[1].isEmpty() ? to : Math.min(to, Integer.parseInt(bounds[1]));
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
      }
      // The body length counts both ends: from 100 to 149 sends 50 bytes.
      exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
      exchange.getResponseBody().write(data, from, to - from + 1);
      exchange.close();
    });
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** An H.264 decoder that passes its input through, as Robolectric's codec shadow runs one. */
  public static void installCodecs() {
    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
    MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
    profileLevel.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
    profileLevel.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
        .setName("test.avc.decoder")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel})
            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
            .build())
        .build());
    ShadowMediaCodec.addDecoder("test.avc.decoder",
        new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
