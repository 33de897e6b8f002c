// Stand-in for the Flutter workmanager plugin's background worker (stubs/, see README): the one
// member the app calls, which completes the work with the Result the Dart side's answer gave.
package dev.fluttercommunity.workmanager;

import androidx.work.ListenableWorker;

public class BackgroundWorker {

    public ListenableWorker.Result result;

    /** Completes the background work with {@code result}. */
    public void stopEngine(ListenableWorker.Result result) {
        this.result = result;
    }
}
