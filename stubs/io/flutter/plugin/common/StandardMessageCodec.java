// Stand-in for the Flutter engine's Android embedding: see FlutterPlugin.java. Values pass as
// the standard codec delivers them, so nothing is encoded here.
package io.flutter.plugin.common;

/**
 * Empty, unlike the engine's codec, which encodes and decodes messages.
 */
public class StandardMessageCodec {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
