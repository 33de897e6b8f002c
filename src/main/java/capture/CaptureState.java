/*
 * Works on PaymentCaptureService's static fields. The cooldown check compares a new amount with
 * the last one handled and its time, and the restore step sets the service's paused flag from
 * saved preferences.
 */
package capture;

import android.content.Context;
import android.util.Log;

import com.lanralia.leopold_flutter.App;
import com.lanralia.leopold_flutter.service.PaymentCaptureService;

/**
 * Capture state shared by the accessibility service and the floating window's close broadcast.
 */
public final class CaptureState {

    /** True while the same amount was handled less than cooldownMillis ago. */
    public static boolean isInCooldown(String amount) {
        // equals is called on amount, so a null amount throws. For example, with cooldownMillis at
        // 5000, the same amount 3000 ms after lastCaptureTime is still in cooldown.
        return amount.equals(PaymentCaptureService.lastMessage)
                && System.currentTimeMillis() - PaymentCaptureService.lastCaptureTime < PaymentCaptureService.cooldownMillis;
    }

    /** Restores paused from the switch that startPaymentCapture/stopPaymentCapture save. */
    public static void restoreServiceState() {
        App app = App.appInstance;
        if (app == null) {
            // Without an App instance, paused keeps its current value.
            return;
        }
        boolean enabled = app.getSharedPreferences("flutter_payment_settings", Context.MODE_PRIVATE)
                .getBoolean("auto_record_enabled", false);
        PaymentCaptureService.paused = !enabled;
        Log.d("PaymentCaptureService", "已恢复服务状态: 自动记账" + (enabled ? "已启用" : "已停止"));
    }
}
