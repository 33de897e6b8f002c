// Stand-in for Flutter's DartExecutor (stubs/, see README). No Dart VM runs here: the Dart side
// is whatever DartSide the launcher or a test sets; without one, every platform call is answered
// notImplemented, as a channel with no Dart handler is.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {

    /** The Dart side's handlers for calls the platform makes. */
    public interface DartSide {
        void onPlatformCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    public DartSide dartSide;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.Result answer = callback != null ? callback : new MethodChannel.Result() {
            public void success(Object result) { }
            public void error(String code, String message, Object details) { }
            public void notImplemented() { }
        };
        DartSide side = dartSide;
        // The Dart side answers asynchronously, on the platform's main thread.
        mainHandler.post(() -> {
            if (side == null) {
                answer.notImplemented();
            } else {
                side.onPlatformCall(channel, call, answer);
            }
        });
    }

    /** The Dart side calls a platform handler; false when the channel has none. */
    public boolean callPlatform(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // No handler gives false and result is never called, where the real engine sends an empty
        // reply that Dart reports as a missing plugin.
        if (handler == null) {
            return false;
        }
        // The handler runs on the caller's thread, while the real engine calls platform handlers
        // on the main thread.
        handler.onMethodCall(new MethodCall(method, arguments), result);
        return true;
    }
}
