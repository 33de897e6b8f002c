/*
 * Keeps the Application instance in a static field from creation onward, giving code a
 * process-wide Context.
 */
package com.lanralia.leopold_flutter;

import android.app.Application;
import android.util.Log;

public final class App extends Application {

    public static App appInstance;

    @Override
    public final void onCreate() {
        super.onCreate();
        appInstance = this;

        Log.d("App", "Application onCreate");
    }
}
