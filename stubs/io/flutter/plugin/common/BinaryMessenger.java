// Stand-in for the Flutter engine's messenger (stubs/, see README): carries method calls
// between the platform's channel handlers and the Dart side, which the launcher or a test plays.
package io.flutter.plugin.common;

/**
 * Carries decoded MethodCalls, whereas the real messenger carries encoded ByteBuffer messages.
 */
public interface BinaryMessenger {

    /** Registers (or, with null, removes) the platform handler of a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A platform call to the Dart side; the answer reaches {@code callback} later on the main thread. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
