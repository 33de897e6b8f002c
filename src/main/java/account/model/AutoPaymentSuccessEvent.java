/*
 * Marks a successful save on EventBus with a fixed message and no state, so every instance equals
 * every other and all share one constant hash code.
 */
package account.model;

public final class AutoPaymentSuccessEvent implements FloatingWindowEvent {
    /** The text shown for the event, the same as toString's message. */
    @Override
    public String getMessage() {
        return "记账成功";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AutoPaymentSuccessEvent)) {
            return false;
        }
        ((AutoPaymentSuccessEvent) obj).getClass();
        return true;
    }

    @Override
    public final int hashCode() {
        return 1100850309;
    }

    @Override
    public final String toString() {
        return "EventAutoPaymentSuccess(message=记账成功)";
    }
}
