/*
 * Handles three broadcast actions for the payment capture service, one receiver instance per
 * action chosen by kind: 0 leaves the foreground state, 1 toggles the auto-record pause, and any
 * other kind refreshes the foreground notification. Each case ignores a null intent or an action
 * other than its own.
 */
package account.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanralia.leopold_flutter.MainActivity;
import com.lanralia.leopold_flutter.service.PaymentCaptureService;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PaymentCaptureActionReceiver extends BroadcastReceiver {
    public final int kind;
    public final PaymentCaptureService service;

    public PaymentCaptureActionReceiver(PaymentCaptureService paymentCaptureService, int kind) {
        this.kind = kind;
        this.service = paymentCaptureService;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        String action;
        PaymentCaptureService paymentCaptureService;
        SharedPreferences.Editor edit;
        switch (this.kind) {
            case 0:
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.example.bookkeeper.STOP_FOREGROUND_SERVICE")) {
                    Log.d("PaymentCaptureService", "收到停止前台服务的广播，停止前台服务");
                    // 1 is STOP_FOREGROUND_REMOVE, so the notification goes away with the
                    // foreground state; the service itself keeps running.
                    this.service.stopForeground(1);
                    return;
                }
                return;
            case 1:
                paymentCaptureService = this.service;
                action = intent != null ? intent.getAction() : null;
                if (Intrinsics.areEqual(action, "com.sampledev.ledger_flutter.TOGGLE_AUTO_RECORD_PAUSE")) {
                    // Flips the shared static flag, for example false to true, before it is saved.
                    // The stored, displayed and reported values therefore all match the new state.
                    MainActivity.autoRecordPaused ^= true;
                    try {
                        // Mode 0 is private, and apply writes asynchronously. A save failure is
                        // only logged, and the in-memory toggle still stands.
                        edit = paymentCaptureService.getSharedPreferences("auto_record_pause", 0).edit();
                        edit.putBoolean("is_paused", MainActivity.autoRecordPaused);
                        edit.apply();
                        Log.d("PaymentCaptureService", "已切换自动记账暂停状态: " + MainActivity.autoRecordPaused);
                    } catch (Exception e) {
                        Log.e("PaymentCaptureService", "保存自动记账暂停状态失败", e);
                    }
                    // The notification refresh and the Flutter notice run even if saving the pause
                    // state failed.
                    paymentCaptureService.updateForegroundNotification();
                    // flutterSink is static and can be null, in which case Flutter is not told.
                    // The null result callback means no reply is expected.
                    MethodChannel channel = PaymentCaptureService.flutterSink;
                    if (channel != null) {
                        Boolean paused = MainActivity.autoRecordPaused;
                        Pair pauseEntry = new Pair("isPaused", paused);
                        // The map carries a single entry, isPaused, holding the new flag value.
                        channel.invokeMethod("onAutoRecordPauseChanged", MapsKt.mapOf(pauseEntry), null);
                        return;
                    }
                    return;
                }
                return;
            default:
                paymentCaptureService = this.service;
                action = intent != null ? intent.getAction() : null;
                if (Intrinsics.areEqual(action, "com.example.bookkeeper.UPDATE_FOREGROUND_NOTIFICATION")) {
                    Log.d("PaymentCaptureService", "收到更新前台服务通知的广播");
                    // Only the notification is rebuilt; the pause state and the foreground status
                    // are left as they are.
                    paymentCaptureService.updateForegroundNotification();
                    return;
                }
                return;
        }
    }
}
