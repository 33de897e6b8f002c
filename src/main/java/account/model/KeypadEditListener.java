/*
 * Handles the decimal-point key (mode 0) and backspace (any other mode) of the amount keypad. Both
 * edit the caller-supplied StringBuilder in place and redraw through the service. Both paths
 * vibrate first, even when the press changes nothing.
 */
package account.model;

import android.view.View;
import android.widget.TextView;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class KeypadEditListener implements View.OnClickListener {
    public final StringBuilder amount;
    public final int mode;
    public final TextView tvAmount;
    public final FloatingWindowService service;

    public KeypadEditListener(int mode, TextView textView, FloatingWindowService floatingWindowService, StringBuilder sb) {
        this.mode = mode;
        this.service = floatingWindowService;
        this.amount = sb;
        this.tvAmount = textView;
    }

    @Override
    // android.view.View.OnClickListener
    public final void onClick(View view) {
        String tempInput;
        TextView amountView = this.tvAmount;
        StringBuilder amount = this.amount;
        FloatingWindowService floatingWindowService = this.service;
        switch (this.mode) {
            case 0:
                // Decimal point
                floatingWindowService.vibrateShort();
                // A second point is ignored with no redraw. An empty buffer gets a leading zero,
                // so "" becomes "0." while "12" becomes "12.".
                if (!StringsKt.contains(amount, '.', false)) {
                    if (amount.length() == 0) {
                        amount.append("0.");
                    } else {
                        amount.append(".");
                    }
                    tempInput = amount.toString();
                    Intrinsics.checkNotNullExpressionValue(tempInput, "toString(...)");
                    floatingWindowService.updateAmountText(amountView, tempInput);
                    break;
                }
                break;
            default:
                // Backspace
                floatingWindowService.vibrateShort();
                // An empty buffer is left as is with no redraw. After a deletion, an empty result
                // or "0." or "." resets the buffer to "0". For example, "0.5" becomes "0." and
                // then "0", and "5" becomes "" and then "0".
                if (amount.length() > 0) {
                    amount.deleteCharAt(amount.length() - 1);
                    if (amount.length() == 0 || Intrinsics.areEqual(amount.toString(), "0.") || Intrinsics.areEqual(amount.toString(), ".")) {
                        amount.setLength(0);
                        amount.append("0");
                    }
                    tempInput = amount.toString();
                    Intrinsics.checkNotNullExpressionValue(tempInput, "toString(...)");
                    floatingWindowService.updateAmountText(amountView, tempInput);
                }
                break;
        }
    }
}
