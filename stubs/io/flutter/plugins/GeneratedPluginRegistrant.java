// Stand-in for Flutter's generated plugin registrant (stubs/, see README). The Dart app's plugins
// are not part of this build, so the list of plugins it registers is empty.
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
        Log.d("GeneratedPluginRegistrant", "no Flutter plugins in this build");
    }
}
