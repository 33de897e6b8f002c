/*
 * Long press on the clear key: vibrates for 40 ms, resets the caller-supplied amount buffer to "0"
 * in place, and redraws the amount through the service. Returning true consumes the long press, so
 * no click event follows it.
 */
package account.model;

import android.view.View;
import android.widget.TextView;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import kotlin.jvm.internal.Intrinsics;

public final class ClearLongClickListener implements View.OnLongClickListener {
    public final StringBuilder amount;
    public final TextView tvAmount;
    public final FloatingWindowService service;

    public ClearLongClickListener(FloatingWindowService floatingWindowService, StringBuilder sb, TextView textView) {
        this.service = floatingWindowService;
        this.amount = sb;
        this.tvAmount = textView;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.service.vibrate(40L);
        StringBuilder amount = this.amount;
        amount.setLength(0);
        StringBuilder builder = amount.append("0");
        TextView amountView = this.tvAmount;
        String tempInput = builder.toString();
        Intrinsics.checkNotNullExpressionValue(tempInput, "toString(...)");
        this.service.updateAmountText(amountView, tempInput);
        return true;
    }
}
