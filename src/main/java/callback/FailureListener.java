/*
 * onFailure only calls invoke and drops its result.
 */
package callback;

import kotlin.jvm.functions.Function0;

/** Runs when a book load fails; a function of no arguments. */
public interface FailureListener extends Function0<Object> {
    default void onFailure() {
        invoke();
    }
}
