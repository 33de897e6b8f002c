/*
 * Holds one captured payment's values. The final fields are fixed at construction, while extras
 * stays open for additional string values.
 */
package payment;

import java.util.HashMap;
import java.util.Map;

/**
 * A payment read from a screen or a notification. type is 1 for an expense and 0 for income.
 */
public final class ParsedPayment {
    public final String amount;
    public final long time;
    public final String note;
    public final int type;
    /**
     * Only the reference is final and each instance gets its own map. Callers may add entries
     * after construction, and toString prints them.
     */
    public final Map<String, String> extras = new HashMap<>();

    public ParsedPayment(String amount, long time, String note, int type) {
        this.amount = amount;
        this.time = time;
        this.note = note;
        this.type = type;
    }

    public int getPaymentType() {
        return type;
    }

    @Override
    public String toString() {
        return "ParsedPayment(amount=" + amount + ", time=" + time + ", note=" + note + ", type=" + type + ", extras=" + extras + ")";
    }
}
