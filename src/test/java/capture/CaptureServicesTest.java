package capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.payment.PaymentRuleParser;

import com.lanralia.leopold_flutter.MainActivity;
import com.lanralia.leopold_flutter.service.FloatingWindowService;
import com.lanralia.leopold_flutter.service.NotificationListenerService;
import com.lanralia.leopold_flutter.service.PaymentCaptureService;

import config.ArConfig;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import settings.SettingsHolder;

/** J8 and J9 (the capture services as the system drives them) and the capture side of J5. */
@RunWith(RobolectricTestRunner.class)
public class CaptureServicesTest {
    private static final String WECHAT = "com.tencent.mm";
    private static final long WHEN = 1700000000000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MethodCall> dartCalls = new ArrayList<>();

    @Before
    public void setUp() {
        PaymentCaptureService.paused = true;
        PaymentCaptureService.Companion.setServiceEnabled(false);
        PaymentCaptureService.popupShowing = false;
        PaymentCaptureService.lastMessage = null;
        PaymentCaptureService.Companion.setWechatEnabled(true);
        MainActivity.autoRecordPaused = false;
        MainActivity.notificationAction = "open_app";
        SettingsHolder.wechatMode = "accessibility";
        SettingsHolder.alipayMode = "accessibility";
        ArConfig.config = null;
        DartExecutor dart = new DartExecutor();
        dart.dartSide = (channel, call, result) -> {
            dartCalls.add(call);
            result.success(null);
        };
        PaymentCaptureService.flutterSink = new MethodChannel(dart, "payment_capture");
        // startPaymentCapture saved "on"; the connecting service restores it.
        app.getSharedPreferences("flutter_payment_settings", 0).edit().putBoolean("auto_record_enabled", true).commit();
    }

    @Test
    public void successPageSendsThePaymentToDartAndOpensTheWindow() throws Exception {
        setRules(WECHAT, Map.of("type", "accessibility", "successPattern", "支付成功", "moneyPattern", "¥([0-9.]+)"));
        PaymentCaptureService service = connect();
        show(service, WECHAT, "支付成功", "¥12.50", "收款方 小店");
        Map<?, ?> data = (Map<?, ?>) dartCalls.get(0).arguments;
        assertEquals("onPaymentCaptured", dartCalls.get(0).method);
        assertEquals("12.50", data.get("amount"));
        assertEquals("微信", data.get("app"));
        assertEquals("支付成功", data.get("note"));
        assertEquals(1, data.get("paymentType"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        assertEquals("12.50", started.getStringExtra("amount"));
        assertEquals("微信", started.getStringExtra("appName"));
        assertEquals(1, started.getIntExtra("type", -1));
        assertTrue(started.getBooleanExtra("captureServiceListener", false));
    }

    @Test
    public void successPageIsSkippedWhileCaptureMustNotRun() throws Exception {
        setRules(WECHAT, Map.of("type", "accessibility", "successPattern", "支付成功", "moneyPattern", "¥([0-9.]+)"));
        PaymentCaptureService service = connect();
        PaymentCaptureService.popupShowing = true;
        assertNoWindow(service, "支付成功", "¥12.50");
        // The window closes after a save: the same amount waits out the cooldown, another does not.
        broadcast(new Intent("com.sampledev.ledger_flutter.FLOATING_WINDOW_CLOSED")
                .putExtra("amount", "12.50").putExtra("cooldownDuration", 60000L));
        assertNoWindow(service, "支付成功", "¥12.50");
        show(service, WECHAT, "支付成功", "¥8.00");
        assertEquals("8.00", shadowOf(app).getNextStartedService().getStringExtra("amount"));
        PaymentCaptureService.popupShowing = false;
        assertNoWindow(service, "支付失败", "¥9.00");
        PaymentCaptureService.Companion.setWechatEnabled(false);
        assertNoWindow(service, "支付成功", "¥9.00");
        PaymentCaptureService.Companion.setWechatEnabled(true);
        SettingsHolder.wechatMode = "notification";
        assertNoWindow(service, "支付成功", "¥9.00");
        SettingsHolder.wechatMode = "accessibility";
        MainActivity.autoRecordPaused = true;
        assertNoWindow(service, "支付成功", "¥9.00");
        MainActivity.autoRecordPaused = false;
        PaymentCaptureService.paused = true;
        assertNoWindow(service, "支付成功", "¥9.00");
    }

    @Test
    public void foregroundNotificationFollowsTheBroadcasts() {
        PaymentCaptureService service = connect();
        ShadowService shadow = shadowOf(service);
        assertEquals("自动记账服务未开启", text(shadow.getLastForegroundNotification()));
        PaymentCaptureService.Companion.setServiceEnabled(true);
        MainActivity.notificationAction = "toggle_pause";
        broadcast(new Intent("com.example.bookkeeper.UPDATE_FOREGROUND_NOTIFICATION"));
        assertEquals("自动记账服务正在运行，点击暂停", text(shadow.getLastForegroundNotification()));
        broadcast(new Intent("com.sampledev.ledger_flutter.TOGGLE_AUTO_RECORD_PAUSE"));
        assertTrue(MainActivity.autoRecordPaused);
        assertTrue(app.getSharedPreferences("auto_record_pause", 0).getBoolean("is_paused", false));
        assertEquals("自动记账服务已暂停，点击启动", text(shadow.getLastForegroundNotification()));
        assertEquals("onAutoRecordPauseChanged", dartCalls.get(0).method);
        assertEquals(Map.of("isPaused", true), dartCalls.get(0).arguments);
        broadcast(new Intent("com.example.bookkeeper.STOP_FOREGROUND_SERVICE"));
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
    }

    @Test
    public void paymentNotificationOpensTheWindowForAnAppInNotificationMode() throws Exception {
        SettingsHolder.wechatMode = "notification";
        setRules(WECHAT, Map.of("type", "notification", "successPattern", "收款([0-9.]+)元",
                "typeIncomeContains", List.of("收款")));
        NotificationListenerService listener = Robolectric.buildService(NotificationListenerService.class).create().get();
        listener.onNotificationPosted(notification(WECHAT, "微信支付收款12.00元"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        assertEquals("12.00", started.getStringExtra("amount"));
        assertEquals(WHEN, started.getLongExtra("time", 0));
        assertEquals("微信支付", started.getStringExtra("note"));
        assertEquals(0, started.getIntExtra("type", -1));
        assertEquals("微信", started.getStringExtra("appName"));
        assertEquals("wx", started.getStringExtra("thirdImportType"));
        assertTrue(started.getBooleanExtra("captureServiceListener", false));

        listener.onNotificationPosted(notification("com.eg.android.AlipayGphone", "收款1.00元"));
        listener.onNotificationPosted(notification("com.example.chat", "收款1.00元"));
        listener.onNotificationPosted(notification(WECHAT, "你有一条新消息"));
        MainActivity.autoRecordPaused = true;
        listener.onNotificationPosted(notification(WECHAT, "收款1.00元"));
        MainActivity.autoRecordPaused = false;
        setRules(WECHAT, Map.of("type", "notification", "successPattern", "收款([0-9.]+元"));
        listener.onNotificationPosted(notification(WECHAT, "收款1.00元"));
        SettingsHolder.wechatMode = "accessibility";
        setRules(WECHAT, Map.of("type", "notification", "successPattern", "收款([0-9.]+)元"));
        listener.onNotificationPosted(notification(WECHAT, "收款1.00元"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void setRules(String pkg, Map<?, ?>... rules) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put(pkg, Arrays.asList(rules));
        assertTrue(PaymentRuleParser.updateArConfig(config));
    }

    /** The system binds the service and connects it. */
    private static PaymentCaptureService connect() {
        PaymentCaptureService service = Robolectric.buildService(PaymentCaptureService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /** A window of the app with these texts, and its state-changed event. */
    private static void show(PaymentCaptureService service, String pkg, String... texts) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String text : texts) {
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
            child.setText(text);
            shadowOf(root).addChild(child);
        }
        ((ShadowAccessibilityService) Shadow.extract(service)).setRootInActiveWindow(root);
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNoWindow(PaymentCaptureService service, String... texts) {
        show(service, WECHAT, texts);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private StatusBarNotification notification(String pkg, String text) {
        Notification n = new Notification.Builder(app, "c").setContentTitle("微信支付").setContentText(text).setWhen(WHEN).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, WHEN);
    }
}
