/*
 * Starts a scripted session from the command line. The script path goes into a system property,
 * Session runs as a JUnit test, failure traces are printed, and the process exits with 0 on
 * success or 1 otherwise.
 */
package launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start command: runs the app under Robolectric (its host) and plays the script given as the
 * first argument through {@link Session}.
 */
public final class Launcher {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Session reads this property; with no argument the start script under examples is played.
        System.setProperty("launcher.script", args.length > 0 ? args[0] : "examples/start.script");
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.out.println("launcher failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
