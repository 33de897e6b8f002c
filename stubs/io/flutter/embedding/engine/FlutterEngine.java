// Stand-in for Flutter's FlutterEngine (stubs/, see README): holds the DartExecutor whose
// messenger the app's channels use. No Dart code runs.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Ignores the context, unlike the real engine, which needs it.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
