/*
 * Two stateless static helpers: logError logs prefix followed by message under the given tag, and
 * addHash only delegates to combineHash.
 */
package util;

import android.util.Log;

/**
 * Small helpers shared by the window and widget code: error logging with a message prefix, and
 * the hash step of the data classes' hashCode.
 */
public final class LogUtils {

    public static void logError(String prefix, String message, String tag, Throwable e) {
        Log.e(tag, prefix + message, e);
    }

    /** One hashCode step: (hash + s.hashCode()) * multiplier. */
    public static int combineHash(int hash, String s, int multiplier) {
        // With hash 0, s "a" (hashCode 97) and multiplier 31 the result is 3007. Int overflow
        // wraps silently, and a null s throws NullPointerException.
        return (hash + s.hashCode()) * multiplier;
    }

    public static int addHash(int hash, String s, int multiplier) {
        return combineHash(hash, s, multiplier);
    }
}
