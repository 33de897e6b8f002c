/*
 * Appends one digit to the caller-supplied amount buffer when its key is tapped, then redraws the
 * amount. A lone "0" is replaced rather than extended, so pressing 5 on "0" gives "5", not "05".
 * Once a decimal point exists, input stops at two fractional digits: "12.3" becomes "12.35", but
 * "12.34" ignores further digits.
 */
package account.model;

import android.view.View;
import android.widget.TextView;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DigitClickListener implements View.OnClickListener {
    public final StringBuilder amount;
    public final int digit;
    public final TextView tvAmount;
    public final FloatingWindowService service;

    public DigitClickListener(int digit, TextView textView, FloatingWindowService floatingWindowService, StringBuilder sb) {
        this.service = floatingWindowService;
        this.amount = sb;
        this.digit = digit;
        this.tvAmount = textView;
    }

    @Override
    // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.service.vibrateShort();
        String input = String.valueOf(this.digit);
        TextView amountView = this.tvAmount;
        StringBuilder amount = this.amount;
        // "0." contains a point, so it takes the append path: pressing 5 gives "0.5".
        if (Intrinsics.areEqual(amount.toString(), "0") && !StringsKt.contains(amount, '.', false)) {
            amount.setLength(0);
            amount.append(input);
        } else {
            if (StringsKt.contains(amount, '.', false)) {
                String current = amount.toString();
                Intrinsics.checkNotNullExpressionValue(current, "toString(...)");
                List parts = StringsKt.split(current, new String[]{"."}, false, 0);
                // At most two decimal places
                if (parts.size() > 1 && ((String) parts.get(1)).length() >= 2) {
                    // Returns without redrawing; the vibration above has already fired.
                    return;
                }
            }
            amount.append(input);
        }
        String tempInput = amount.toString();
        Intrinsics.checkNotNullExpressionValue(tempInput, "toString(...)");
        this.service.updateAmountText(amountView, tempInput);
    }
}
