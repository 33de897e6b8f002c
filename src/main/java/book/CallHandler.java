/*
 * Answers every call Dart makes on this channel with notImplemented, whatever its method or
 * arguments.
 */
package book;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The platform handler of "book_channel". The books live on the Dart side, which the platform
 * asks (getAllBookList); the platform itself offers no book methods to Dart.
 */
public final class CallHandler implements MethodChannel.MethodCallHandler {

    /** {@code handlerId} is the handler id, which this handler does not use. */
    public CallHandler(int handlerId) {
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
