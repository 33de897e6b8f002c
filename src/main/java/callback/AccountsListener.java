/*
 * onBooksLoaded only forwards the list to invoke and drops what invoke returns.
 */
package callback;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** Receives the loaded book list; a function of one argument. */
public interface AccountsListener extends Function1<Object, Object> {
    default void onBooksLoaded(List books) {
        invoke(books);
    }
}
