/*
 * Drives PaymentCaptureService and NotificationListenerService under Robolectric, with rules
 * loaded through PaymentRuleParser.updateArConfig and the Dart side replaced by a handler that
 * records every call. setUp resets the shared static switches. Each test then checks outcomes by
 * popping started-service intents from the shadow application, where a FloatingWindowService
 * intent means a payment was recognized and a window opened. getNextStartedService removes what it
 * returns, so each assertNull covers only the intents queued since the previous pop. Helpers build
 * a window's node tree or a posted notification and idle the main looper, so posted work and
 * broadcast receivers finish before assertions run.
 */
package capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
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
import org.robolectric.util.ReflectionHelpers;

import settings.SettingsHolder;

/** The capture services as the system drives them. */
@RunWith(RobolectricTestRunner.class)
public class CaptureServicesTest {
    private static final String WECHAT = "com.tencent.mm";
    private static final String ALIPAY = "com.eg.android.AlipayGphone";
    /**
     * The broadcast action that tells the capture service its floating window closed. Until it
     * arrives, a further payment page opens no window.
     */
    private static final String CLOSED = "com.sampledev.ledger_flutter.FLOATING_WINDOW_CLOSED";
    /**
     * moneyGroup is absent, so the amount is group 1 of moneyPattern: "¥12.50" yields "12.50".
     * With no income keywords, every match counts as an expense.
     */
    private static final Map<String, Object> SCREEN_RULE = Map.of("type", "accessibility", "successPattern", "支付成功", "moneyPattern", "¥([0-9.]+)");
    /**
     * Serves as both the notification's when value and its post time. The notification test
     * expects it back in the window's "time" extra.
     */
    private static final long WHEN = 1700000000000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The fake Dart side fills this in call order, so index 0 is the first call sent over the
     * channel.
     */
    private final List<MethodCall> dartCalls = new ArrayList<>();

    @Before
    public void setUp() {
        // Every field reset here is static and outlives a single test, so each one is given a
        // known value before the test runs.
        PaymentCaptureService.paused = true;
        PaymentCaptureService.Companion.setServiceEnabled(false);
        PaymentCaptureService.popupShowing = false;
        PaymentCaptureService.lastMessage = null;
        PaymentCaptureService.Companion.setWechatEnabled(true);
        MainActivity.autoRecordPaused = false;
        MainActivity.notificationAction = "open_app";
        SettingsHolder.wechatMode = "accessibility";
        SettingsHolder.alipayMode = "accessibility";
        SettingsHolder.jdMode = "accessibility";
        // With null rules no test inherits another's rules, and setRules supplies exactly the ones
        // each test needs.
        ArConfig.config = null;
        DartExecutor dart = new DartExecutor();
        // Answers each call at once with success(null) and keeps it for the assertions.
        dart.dartSide = (channel, call, result) -> {
            dartCalls.add(call);
            result.success(null);
        };
        // The capture service sends captured payments over this static channel, so replacing it
        // routes them into dartCalls.
        PaymentCaptureService.flutterSink = new MethodChannel(dart, "payment_capture");
        // startPaymentCapture saved "on"; the connecting service restores it.
        app.getSharedPreferences("flutter_payment_settings", 0).edit().putBoolean("auto_record_enabled", true).commit();
    }

    @Test
    public void successPageSendsThePaymentToDartAndOpensTheWindow() throws Exception {
        // Alipay's first rule does not compile: its second reads the amount from another pattern.
        setRules(Map.of(WECHAT, List.of(SCREEN_RULE), ALIPAY, List.of(
                Map.of("type", "accessibility", "successPattern", "到账成功(", "moneyPattern", "([0-9.]+)"),
                Map.of("type", "accessibility", "successPattern", "到账成功", "moneyPattern", "(收款|金额)([0-9]+\\.[0-9]{2})",
                        "moneyGroup", 2, "typeIncomeContains", List.of("收款")))));
        PaymentCaptureService service = connect();
        // The WECHAT rule matches "支付成功" and reads "12.50" from "¥12.50". The third text contains
        // "收款", yet paymentType stays 1 because this rule lists no income keywords.
        show(service, WECHAT, "支付成功", "¥12.50", "收款方 小店");
        // The payment map arrives as the arguments of the first recorded call.
        Map<?, ?> data = (Map<?, ?>) dartCalls.get(0).arguments;
        assertEquals("onPaymentCaptured", dartCalls.get(0).method);
        assertEquals("12.50", data.get("amount"));
        assertEquals("微信", data.get("app"));
        assertEquals("支付成功", data.get("note"));
        assertEquals(1, data.get("paymentType"));
        // The same payment goes to FloatingWindowService as intent extras, and
        // captureServiceListener must be true.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        assertEquals("12.50", started.getStringExtra("amount"));
        assertEquals("微信", started.getStringExtra("appName"));
        assertEquals(1, started.getIntExtra("type", -1));
        assertTrue(started.getBooleanExtra("captureServiceListener", false));
        // While that window is open, the next payment opens none.
        assertNoWindow(service, "支付成功", "¥9.00");

        // Only after the close broadcast may the next page open a window.
        broadcast(new Intent(CLOSED));
        // The first ALIPAY rule fails to compile and is passed over. The second matches "到账成功";
        // its moneyPattern on "收款25.00" gives group 2 = "25.00", and "收款" on the page makes the
        // type 0.
        show(service, ALIPAY, "到账成功", "收款25.00");
        started = shadowOf(app).getNextStartedService();
        assertEquals("25.00", started.getStringExtra("amount"));
        assertEquals(0, started.getIntExtra("type", -1));

        // Interrupted, or turned off by the user, the service starts nothing again.
        service.onInterrupt();
        // No page is shown after these calls, so the assertion checks that interrupting and
        // destroying the service start nothing themselves.
        service.onDestroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void successPageIsSkippedWhileCaptureMustNotRun() throws Exception {
        setRules(Map.of(WECHAT, List.of(SCREEN_RULE)));
        PaymentCaptureService service = connect();
        // The window closes after a save: the same amount waits out the cooldown, another does not.
        broadcast(new Intent(CLOSED).putExtra("amount", "12.50").putExtra("cooldownDuration", 60000L));
        // Shifting the stored capture time back 59000 ms makes 59 s appear to have passed. Since
        // 59000 < 60000, "12.50" is still blocked.
        PaymentCaptureService.lastCaptureTime -= 59000; // 59 s later
        assertNoWindow(service, "支付成功", "¥12.50");
        // A different amount is not held by the cooldown and opens a window at once.
        show(service, WECHAT, "支付成功", "¥8.00");
        assertEquals("8.00", shadowOf(app).getNextStartedService().getStringExtra("amount"));
        broadcast(new Intent(CLOSED));
        // Another 2000 ms back totals 61000 ms, past the 60000 ms cooldown, so "12.50" opens a
        // window again.
        PaymentCaptureService.lastCaptureTime -= 2000; // 61 s after the save
        show(service, WECHAT, "支付成功", "¥12.50");
        assertEquals("12.50", shadowOf(app).getNextStartedService().getStringExtra("amount"));
        broadcast(new Intent(CLOSED));
        // "支付失败" does not match the success pattern, so the page is not treated as a payment.
        assertNoWindow(service, "支付失败", "¥9.00");
        // Each switch below blocks capture on its own and is restored before the next, so each
        // assertion tests one condition: the app disabled, the app in notification mode, recording
        // paused in MainActivity, then the service paused.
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
    public void paymentNotificationOpensTheWindowForAnAppInNotificationMode() throws Exception {
        // In notification mode, WECHAT payments are expected to come only from notifications, not
        // from screens.
        SettingsHolder.wechatMode = "notification";
        // successMoneyGroup 2 takes the amount from the success match itself: on "收款12.00元", group
        // 1 is "收款" and group 2 is "12.00".
        Map<String, Object> income = Map.of("type", "notification", "successPattern", "(收款|付款)([0-9.]+)元", "successMoneyGroup", 2,
                "typeIncomeContains", List.of("收款"));
        // com.example.chat gets the same rule, to show that a matching rule alone opens no window
        // for a package outside the supported apps. The ALIPAY rule's success pattern only
        // recognizes the text, and the amount is group 2 of moneyPattern, "25.80" in "金额25.80元".
        setRules(Map.of(WECHAT, List.of(income), "com.example.chat", List.of(income), ALIPAY, List.of(Map.of("type", "notification",
                "successPattern", "付款成功", "moneyPattern", "(金额)([0-9.]+)元", "moneyGroup", 2))));
        // The listener is built and created but not bound, and onNotificationPosted is then called
        // directly.
        NotificationListenerService listener = Robolectric.buildService(NotificationListenerService.class).create().get();
        SpannableString styled = new SpannableString("微信支付收款12.00元");
        // The bold span covers indices 6 to 10, the "12.00" digits, so the amount must still be
        // read from styled text as plain characters.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 6, 11, 0);
        listener.onNotificationPosted(notification(WECHAT, styled));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        assertEquals("12.00", started.getStringExtra("amount"));
        // The expected time is the notification's when value, the note is its title, type 0 comes
        // from "收款" in the text, and thirdImportType is "wx" for WECHAT.
        assertEquals(WHEN, started.getLongExtra("time", 0));
        assertEquals("微信支付", started.getStringExtra("note"));
        assertEquals(0, started.getIntExtra("type", -1));
        assertEquals("微信", started.getStringExtra("appName"));
        assertEquals("wx", started.getStringExtra("thirdImportType"));
        assertTrue(started.getBooleanExtra("captureServiceListener", false));

        // Another package, and an app in accessibility mode, are skipped though their rules match.
        listener.onNotificationPosted(notification("com.example.chat", "收款1.00元"));
        // ALIPAY is still in accessibility mode here, so its matching notification is skipped.
        listener.onNotificationPosted(notification(ALIPAY, "付款成功，金额25.80元"));
        // A text with no amount matches no rule.
        listener.onNotificationPosted(notification(WECHAT, "你有一条新消息"));
        MainActivity.autoRecordPaused = true;
        listener.onNotificationPosted(notification(WECHAT, "收款1.00元"));
        MainActivity.autoRecordPaused = false;
        // One null covers all four skipped notifications, since none of them queued an intent.
        assertNull(shadowOf(app).getNextStartedService());
        // In notification mode the same ALIPAY notification gets through: the amount comes from
        // moneyPattern group 2, type is 1 with no income keywords, and thirdImportType is
        // "alipay".
        SettingsHolder.alipayMode = "notification";
        listener.onNotificationPosted(notification(ALIPAY, "付款成功，金额25.80元"));
        started = shadowOf(app).getNextStartedService();
        assertEquals("25.80", started.getStringExtra("amount"));
        assertEquals(1, started.getIntExtra("type", -1));
        assertEquals("alipay", started.getStringExtra("thirdImportType"));

        // The unbalanced parenthesis keeps this pattern from compiling, yet updateArConfig still
        // accepts it. The notification below then produces no window and no exception.
        setRules(Map.of(WECHAT, List.of(Map.of("type", "notification", "successPattern", "收款([0-9.]+元"))));
        listener.onNotificationPosted(notification(WECHAT, "收款1.00元"));
        // Back in accessibility mode, even a valid matching WECHAT rule opens no window from a
        // notification.
        SettingsHolder.wechatMode = "accessibility";
        setRules(Map.of(WECHAT, List.of(income)));
        listener.onNotificationPosted(notification(WECHAT, "收款1.00元"));
        // One null covers both notifications above.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void setRules(Map<String, Object> config) throws Exception {
        // updateArConfig must return true, so a rule set it rejects fails the test at this point.
        assertTrue(PaymentRuleParser.updateArConfig(config));
    }

    /** The system binds the service and connects it. */
    private static PaymentCaptureService connect() {
        PaymentCaptureService service = Robolectric.buildService(PaymentCaptureService.class).create().get();
        // onServiceConnected is protected on AccessibilityService, so it is invoked by reflection,
        // since create() alone does not call it.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /** A window of the app with these texts, and its state-changed event. */
    private static void show(PaymentCaptureService service, String pkg, String... texts) {
        // The root has no text of its own, and each given text becomes one child, in order.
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
        // Idling runs whatever the service posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNoWindow(PaymentCaptureService service, String... texts) {
        // The page is always shown as WECHAT, whose rule the callers rely on.
        show(service, WECHAT, texts);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void broadcast(Intent intent) {
        // Setting the package lets the broadcast reach this app's receivers, and idling runs them
        // before the test goes on.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StatusBarNotification notification(String pkg, CharSequence text) {
        // The title becomes the expected note, and channel "c" only satisfies the builder.
        Notification n = new Notification.Builder(app, "c").setContentTitle("微信支付").setContentText(text).setWhen(WHEN).build();
        // pkg fills both the package and the op package, with id 1, no tag, uid and pid 0, and
        // WHEN as the post time.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, WHEN);
    }
}
