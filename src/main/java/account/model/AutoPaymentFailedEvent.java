/*
 * Carries the failure text posted on EventBus when an auto-record save reports an error, is not
 * implemented, or returns false. Two events are equal exactly when their messages are equal, and
 * the hash follows the message, so they act as value objects.
 */
package account.model;

import kotlin.jvm.internal.Intrinsics;

public final class AutoPaymentFailedEvent implements FloatingWindowEvent {
    public final String message;

    public AutoPaymentFailedEvent(String message) {
        // A null message fails here, so hashCode and getMessage never see null.
        Intrinsics.checkNotNullParameter(message, "message");
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AutoPaymentFailedEvent)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, ((AutoPaymentFailedEvent) obj).message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.message.hashCode();
    }

    @Override
    public final String toString() {
        return "EventAutoPaymentFailed(message=" + this.message + ")";
    }
}
