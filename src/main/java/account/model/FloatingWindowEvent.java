package account.model;

/** An outcome of the bookkeeping window that MainActivity forwards to the Dart side. */
public interface FloatingWindowEvent {
    /** The text of the event, shown to the user. */
    String getMessage();
}
