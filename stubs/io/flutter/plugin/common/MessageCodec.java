// Stands in for the Flutter engine's MessageCodec: the stand-in carries objects, so it encodes nothing.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
