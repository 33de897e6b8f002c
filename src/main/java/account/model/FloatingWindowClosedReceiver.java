/*
 * Listens for the floating-window-closed broadcast and resumes payment capture by clearing the
 * popup flag held in static state. When the broadcast carries an amount, it also records that
 * amount, the current time and the cooldown as the latest handled payment.
 */
package account.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanralia.leopold_flutter.service.PaymentCaptureService;

import kotlin.jvm.internal.Intrinsics;

public final class FloatingWindowClosedReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.sampledev.ledger_flutter.FLOATING_WINDOW_CLOSED")) {
            PaymentCaptureService.popupShowing = false;
            String stringExtra = intent.getStringExtra("amount");
            intent.getStringExtra("note");
            intent.getStringExtra("appName");
            // A missing cooldownDuration extra defaults to 5000 ms.
            long longExtra = intent.getLongExtra("cooldownDuration", 5000L);
            // Without an amount, the last message, time and cooldown keep their old values, and
            // only the popup flag is reset.
            if (stringExtra != null) {
                PaymentCaptureService.lastMessage = stringExtra;
                PaymentCaptureService.lastCaptureTime = System.currentTimeMillis();
                PaymentCaptureService.cooldownMillis = longExtra;
                Log.d("PaymentCaptureService", "更新最近处理的支付信息: 金额=" + stringExtra + ", 时间=" + PaymentCaptureService.lastCaptureTime + ", 冷却时间=" + longExtra + "ms");
                Log.d("PaymentCaptureService", "收到悬浮窗关闭广播，记录支付信息: 金额=" + stringExtra + ", 冷却时间=" + longExtra + "ms，恢复所有监控操作");
                return;
            }
            Log.d("PaymentCaptureService", "收到悬浮窗关闭广播，恢复所有监控操作");
        }
    }
}
