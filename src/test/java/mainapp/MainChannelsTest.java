/*
 * Drives MainActivity's method channels the way the Dart side calls them, through the Dart helper:
 * call(channel, method, arguments) returns the platform's reply, and last() gives the latest call
 * sent to Dart as "channel method arguments". MainActivity, PaymentCaptureService, SettingsHolder
 * and ArConfig keep state in static fields, so resetState gives them fresh-process values before
 * each launch and again after teardown. restart destroys the activity and launches a new one, so a
 * test can show that a value was saved and read back on creation rather than kept in memory. The
 * capture service is connected by writing the secure settings that list it as enabled and calling
 * its onServiceConnected, and its foreground notification is read through ShadowService.
 */
package mainapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.lanralia.leopold_flutter.MainActivity;
import com.lanralia.leopold_flutter.service.FloatingWindowService;
import com.lanralia.leopold_flutter.service.NotificationListenerService;
import com.lanralia.leopold_flutter.service.PaymentCaptureService;

import config.ArConfig;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import settings.SettingsHolder;

/** MainActivity's channels as the Dart side uses them. */
@RunWith(RobolectricTestRunner.class)
public class MainChannelsTest {
    /**
     * Channel shared by the capture, permission, notification and recognition calls.
     */
    private static final String PAY = "payment_capture";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Dart dart;

    @Before
    public void start() {
        // Reset comes before launch because the activity reads these statics while it is created.
        resetState();
        launch();
    }

    @After
    public void stop() {
        // The activity is destroyed before the statics are reset, so its teardown still sees the
        // state the test left.
        controller.destroy();
        resetState();
    }

    /** The process-wide state these tests change, as a fresh process has it. */
    private static void resetState() {
        // These values match a fresh process: the app not protected, auto record not paused, the
        // notification opening the app, and capture paused with its service disabled.
        MainActivity.secureWindow = false;
        MainActivity.autoRecordPaused = false;
        MainActivity.notificationAction = "open_app";
        PaymentCaptureService.paused = true;
        PaymentCaptureService.Companion.setServiceEnabled(false);
        PaymentCaptureService.Companion.setAlipayEnabled(true);
        // With initialized false the next launch loads the recognition modes again, as StartTest
        // shows.
        SettingsHolder.initialized = false;
        SettingsHolder.wechatMode = "accessibility";
        SettingsHolder.jdMode = "accessibility";
        // A null config is loaded again from the "ar_config" store at launch.
        ArConfig.config = null;
    }

    private void launch() {
        // setup() runs create, start and resume, so the channels are registered once it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new Dart(activity);
    }

    private void restart() {
        controller.destroy();
        launch();
    }

    private boolean secured() {
        // The window counts as secured only while the FLAG_SECURE bit is set in its attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private void enableServicesInSettings() {
        ContentResolver resolver = activity.getContentResolver();
        // The enabled checks read accessibility_enabled and the service lists, where each entry
        // has the form "package/fully.qualified.ClassName".
        Settings.Secure.putInt(resolver, "accessibility_enabled", 1);
        Settings.Secure.putString(resolver, "enabled_accessibility_services", activity.getPackageName() + "/" + PaymentCaptureService.class.getName());
        Settings.Secure.putString(resolver, "enabled_notification_listeners", activity.getPackageName() + "/" + NotificationListenerService.class.getName());
    }

    /** The system connects the enabled accessibility service. */
    private ShadowService connectCaptureService() {
        enableServicesInSettings();
        // create() alone does not connect an accessibility service; onServiceConnected is
        // protected, so it is called by reflection.
        PaymentCaptureService service = Robolectric.buildService(PaymentCaptureService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return shadowOf(service);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void appProtection() {
        assertEquals(true, dart.call("security", "updateAppProtection", Map.of("isEnabled", true)));
        assertEquals(true, dart.call("security", "getAppProtection", null));
        // With protection on, pausing or losing focus sets FLAG_SECURE, and resuming or regaining
        // focus clears it.
        controller.pause();
        assertTrue(secured());
        controller.resume();
        assertFalse(secured());
        activity.onWindowFocusChanged(false);
        assertTrue(secured());
        activity.onWindowFocusChanged(true);
        assertFalse(secured());
        // enableAppSecurity and disableAppSecurity set and clear the flag directly, whatever the
        // lifecycle.
        dart.call("security", "enableAppSecurity", null);
        assertTrue(secured());
        dart.call("security", "disableAppSecurity", null);
        assertFalse(secured());
        dart.call("security", "navigateBack", null);
        // navigateBack moves the task to the back instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // No isEnabled: protection off, and pausing no longer secures the window.
        dart.call("security", "enableAppSecurity", null);
        // An empty map still answers true but turns protection off and clears a flag that
        // enableAppSecurity had set.
        assertEquals(true, dart.call("security", "updateAppProtection", Map.of()));
        assertFalse(secured());
        assertEquals(false, dart.call("security", "getAppProtection", null));
        controller.pause();
        assertFalse(secured());
        // A method the channel does not know is answered as notImplemented.
        assertEquals("notImplemented", dart.call("security", "lock", null));
    }

    @Test
    public void permissionAndServiceStatus() {
        // ShadowSettings decides what canDrawOverlays reports, so both answers can be checked.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, dart.call(PAY, "checkOverlayPermission", null));
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, dart.call(PAY, "checkOverlayPermission", null));
        assertEquals(false, dart.call(PAY, "isAccessibilityServiceEnabled", null));
        assertEquals(false, dart.call(PAY, "isNotificationListenerEnabled", null));
        enableServicesInSettings();
        assertEquals(true, dart.call(PAY, "isAccessibilityServiceEnabled", null));
        assertEquals(true, dart.call(PAY, "isNotificationListenerEnabled", null));
        // With accessibility_enabled at 0 the service counts as off even though it is still
        // listed.
        Settings.Secure.putInt(activity.getContentResolver(), "accessibility_enabled", 0);
        assertEquals(false, dart.call(PAY, "isAccessibilityServiceEnabled", null));

        // The request answers true at once and opens the overlay settings for this package's
        // "package:" URI.
        assertEquals(true, dart.call(PAY, "requestOverlayPermission", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
        dart.call(PAY, "openAccessibilitySettings", null);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        dart.call(PAY, "openNotificationListenerSettings", null);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void autoRecordControl() {
        ShadowService service = connectCaptureService();
        // Before capture starts, the notification shows the not-running text.
        assertEquals("自动记账服务未开启", text(service.getLastForegroundNotification()));
        assertEquals(true, dart.call(PAY, "flutterAppStarted", null));
        // Starting clears the service's paused flag and switches the notification to the running
        // text.
        assertEquals(true, dart.call(PAY, "startPaymentCapture", null));
        assertFalse(PaymentCaptureService.paused);
        assertEquals("自动记账服务正在运行", text(service.getLastForegroundNotification()));
        // toggle flips the pause, and the notification shows the paused text.
        assertEquals(true, dart.call(PAY, "toggleAutoRecordPaused", null));
        assertEquals("自动记账服务已暂停", text(service.getLastForegroundNotification()));
        assertEquals(true, dart.call(PAY, "updateAutoRecordPaused", Map.of("isPaused", true)));

        // Saved: a restarted app reads both switches back.
        MainActivity.autoRecordPaused = false;
        PaymentCaptureService.paused = true;
        restart();
        assertEquals(true, dart.call(PAY, "getAutoRecordPaused", null));
        PaymentCaptureService.Companion.setServiceEnabled(false);
        ShadowService reconnected = connectCaptureService();
        // The reconnected service captures again: paused is false though it was set to true before
        // the restart.
        assertFalse(PaymentCaptureService.paused);
        // Capture runs again: starting, the app refreshes the notification.
        dart.call(PAY, "flutterAppStarted", null);
        // The pause read back at restart is shown once the app reports it has started.
        assertEquals("自动记账服务已暂停", text(reconnected.getLastForegroundNotification()));

        // Missing isPaused resumes.
        assertEquals(true, dart.call(PAY, "updateAutoRecordPaused", null));
        assertEquals(false, dart.call(PAY, "getAutoRecordPaused", null));
        assertEquals(true, dart.call(PAY, "stopPaymentCapture", null));
        assertTrue(PaymentCaptureService.paused);
        // This is the shadow from the first connection; stopping capture ends its foreground
        // state.
        assertTrue(service.isForegroundStopped());
        // The default true makes this pass only if stopping wrote false.
        assertFalse(activity.getSharedPreferences("flutter_payment_settings", Context.MODE_PRIVATE).getBoolean("auto_record_enabled", true));
    }

    @Test
    public void notificationAction() throws Exception {
        ShadowService service = connectCaptureService();
        dart.call(PAY, "flutterAppStarted", null);
        dart.call(PAY, "startPaymentCapture", null);
        assertEquals("open_app", dart.call(PAY, "getNotificationAction", null));
        // open_chamberlain makes the notification's content intent target the window service
        // instead of the activity.
        assertEquals(true, dart.call(PAY, "updateNotificationAction", Map.of("action", "open_chamberlain")));
        Intent opens = shadowOf(service.getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(FloatingWindowService.class.getName(), opens.getComponent().getClassName());

        // The pause toggle: a tap flips the pause, saves it and tells Dart.
        dart.call(PAY, "updateNotificationAction", Map.of("action", "toggle_pause"));
        assertEquals("自动记账服务正在运行，点击暂停", text(service.getLastForegroundNotification()));
        // Sending the pending intent queues the toggle; idling runs it.
        service.getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.autoRecordPaused);
        // The default false makes this pass only if the tap saved true.
        assertTrue(activity.getSharedPreferences("auto_record_pause", Context.MODE_PRIVATE).getBoolean("is_paused", false));
        assertEquals("自动记账服务已暂停，点击启动", text(service.getLastForegroundNotification()));
        // Dart hears the new pause as a map argument.
        assertEquals(PAY + " onAutoRecordPauseChanged {isPaused=true}", dart.last());

        restart();
        // The action is saved and returned after a restart.
        assertEquals("toggle_pause", dart.call(PAY, "getNotificationAction", null));
        // No action given: back to opening the app.
        dart.call(PAY, "updateNotificationAction", null);
        assertEquals("open_app", MainActivity.notificationAction);
        assertTrue(shadowOf(service.getLastForegroundNotification().contentIntent).isActivity());
    }

    @Test
    public void recognitionSettings() throws Exception {
        // Only two kernels are given; alipayKernel keeps its fresh-process "accessibility".
        dart.call(PAY, "updateRecordKernelSettings", Map.of("wechatKernel", "notification", "jdKernel", "notification"));
        assertEquals(Map.of("wechatKernel", "notification", "alipayKernel", "accessibility", "jdKernel", "notification"),
                dart.call(PAY, "getRecordKernelSettings", null));
        // Only the listed app changes; the other switches keep their values.
        dart.call(PAY, "updateEnabledPaymentApps", Map.of("alipay", false));
        assertFalse(PaymentCaptureService.Companion.getAlipayEnabled());
        assertTrue(PaymentCaptureService.Companion.getWechatEnabled());

        // One rule: successPattern captures the amount with two decimals in group 1, and
        // typeIncomeContains marks matches as income.
        Map<String, Object> rule = Map.of("type", "notification", "successPattern", "收款(\\d+\\.\\d{2})元", "successMoneyGroup", 1,
                "typeIncomeContains", List.of("收款"));
        // Rules are keyed by an app's package name, each holding a list of rule maps.
        assertEquals(true, dart.call(PAY, "updateArConfig", Map.of("com.tencent.mm", List.of(rule))));
        // The in-memory config is cleared so the restart has to load the saved rules.
        ArConfig.config = null;
        restart();
        assertEquals("收款(\\d+\\.\\d{2})元", ArConfig.config.getJSONArray("com.tencent.mm").getJSONObject(0).getString("successPattern"));

        // Rules it cannot use answer false and leave the rules in force.
        assertEquals(false, dart.call(PAY, "updateArConfig", "rules"));
        assertEquals(false, dart.call(PAY, "updateArConfig", null));
        assertEquals(false, dart.call(PAY, "updateArConfig", Map.of("com.tencent.mm", "rule")));
        assertEquals(false, dart.call(PAY, "updateArConfig", Map.of("com.tencent.mm", List.of("rule"))));
        // The rule saved before is still the only one.
        assertEquals(1, ArConfig.config.getJSONArray("com.tencent.mm").length());
    }

    @Test
    public void categoryStoreAndClearUserData() {
        String cat = "category_channel";
        // A type with nothing stored answers "[]".
        assertEquals("[]", dart.call(cat, "getCategoryData", Map.of("type", "0")));
        assertEquals(true, dart.call(cat, "setCategoryData", Map.of("type", "0", "categories", "[{\"name\":\"工资\"}]")));
        assertEquals("[{\"name\":\"工资\"}]", dart.call(cat, "getCategoryData", Map.of("type", "0")));
        // Each type keeps its own list.
        assertEquals("[]", dart.call(cat, "getCategoryData", Map.of("type", "1")));
        // No type: type "1".
        dart.call(cat, "setCategoryData", Map.of("categories", "[{\"name\":\"餐饮\"}]"));
        assertEquals("[{\"name\":\"餐饮\"}]", dart.call(cat, "getCategoryData", null));

        // The window service is not running: the store is emptied, the service started, and
        // its caches emptied once it is up.
        assertEquals(true, dart.call("user_channel", "clearUserData", null));
        assertEquals("[]", dart.call(cat, "getCategoryData", Map.of("type", "0")));
        assertEquals(FloatingWindowService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        ServiceController<FloatingWindowService> started = Robolectric.buildService(FloatingWindowService.class).create();
        FloatingWindowService window = started.get();
        window.bookName = "日常账本";
        // The caches are cleared from a posted task once the service is up, so the looper is
        // advanced a second before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", window.bookName);
        // Running: cleared at once.
        window.bookName = "日常账本";
        dart.call("user_channel", "clearUserData", null);
        // With an instance running, the cache is cleared during the call itself.
        assertEquals("", window.bookName);
        started.destroy();
    }
}
