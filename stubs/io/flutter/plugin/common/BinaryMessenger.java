// Stand-in for Flutter's BinaryMessenger: what a MethodChannel talks through. Values pass as
// they are, with no codec, since the Dart side here is a Java stand-in.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);
}
