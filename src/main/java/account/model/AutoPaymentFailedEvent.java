package account.model;

/**
 * Value type: two events are equal when their messages are equal, and hashCode uses the same
 * field.
 */
public final class AutoPaymentFailedEvent {
    public final String message;

    public AutoPaymentFailedEvent(String message) {
        B2.i_2.e(message, "message");
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AutoPaymentFailedEvent)) {
            return false;
        }
        if (!B2.i_2.a(this.message, ((AutoPaymentFailedEvent) obj).message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // This requires message to be non-null, because it is dereferenced here.
        return this.message.hashCode();
    }

    @Override
    public final String toString() {
        return "EventAutoPaymentFailed(message=" + this.message + ")";
    }
}
