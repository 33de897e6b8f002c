/*
 * Stands in for the Dart side of a started MainActivity's Flutter engine. The constructor installs
 * a handler that records each call the platform makes to Dart as text and answers success with
 * null. call invokes a platform handler and returns its answer after idling the main looper, and
 * last gives the most recent recorded call.
 */
package mainapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanralia.leopold_flutter.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/** Plays the Dart side of a started MainActivity's channels. */
final class Dart {
    /** The platform's calls to Dart: "channel method arguments". */
    final List<String> received = new ArrayList<>();
    private final DartExecutor executor;

    Dart(MainActivity activity) {
        executor = activity.getFlutterEngine().getDartExecutor();
        executor.dartSide = (channel, call, result) -> {
            received.add(channel + " " + call.method + " " + call.arguments);
            result.success(null);
        };
    }

    /** Calls a platform handler and returns its answer ("notImplemented" / "error code"). */
    Object call(String channel, String method, Object arguments) {
        // Stays "no answer" if the handler has not replied once the main looper is idle.
        Object[] answer = {"no answer"};
        executor.callPlatform(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { answer[0] = "error " + code; }
            public void notImplemented() { answer[0] = "notImplemented"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    String last() {
        // Null until the platform has made a call.
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }
}
