/*
 * Hosts the Flutter UI and links it to the native bookkeeping services. When the engine is
 * configured, the activity opens the method channels and copies the payment, category and book
 * channels into static fields of FloatingWindowService and PaymentCaptureService, so those
 * services can call into Dart. The same step seeds the SettingsHolder defaults and reloads the
 * notification action and the auto-record pause flag from SharedPreferences. Launch intents with
 * the floating-window extra open the overlay service, and EventBus FloatingWindowEvents are
 * forwarded to Dart. Static flags, shared with Kotlin callers through Companion, control the
 * secure-window behaviour and hold the pause state.
 */
package com.lanralia.leopold_flutter;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.BinaryMessenger;

import kotlin.text.StringsKt;


import widgets.WidgetRefreshReceiver;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.embedding.engine.dart.DartExecutor;

import settings.SettingsHolder;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import app.channel.MethodChannelHandler;

import config.ArConfigLoader;

import com.lanralia.leopold_flutter.service.FloatingWindowService;
import com.lanralia.leopold_flutter.service.PaymentCaptureService;


import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Map;

import account.model.FloatingWindowEvent;

import book.CallHandler;

import kotlin.Pair;

import org.greenrobot.eventbus.ThreadMode;

import kotlin.collections.MapsKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class MainActivity extends FlutterActivity {

    /**
     * Default until configureFlutterEngine replaces it with the value saved under
     * notification_action; that method resets it to "open_app" if the read throws.
     */
    public static String notificationAction = "open_app";
    /**
     * Loaded from the auto_record_pause preferences during engine setup. It is written back only
     * by saveAutoRecordPauseState, so a change made without that call is lost when the process
     * restarts.
     */
    public static boolean autoRecordPaused = false;
    /**
     * When true, the pause, resume and focus callbacks below toggle FLAG_SECURE; when false, they
     * leave the window flags alone.
     */
    public static boolean secureWindow = false;
    /** Kotlin callers reach the static state through MainActivity.Companion, as a companion object. */
    public static final StaticState Companion = new StaticState();

    /**
     * Each accessor reads or writes MainActivity's static fields directly, so every caller that
     * goes through Companion sees the same values as Java code.
     */
    public static final class StaticState {
        public boolean getSecureWindow() {
            return secureWindow;
        }

        public void setSecureWindow(boolean value) {
            secureWindow = value;
        }

        public String getNotificationAction() {
            return notificationAction;
        }

        public void setNotificationAction(String value) {
            notificationAction = value;
        }

        public boolean getAutoRecordPaused() {
            return autoRecordPaused;
        }

        public void setAutoRecordPaused(boolean value) {
            autoRecordPaused = value;
        }
    }

    /**
     * Each name must match the name the Dart side uses for the same MethodChannel, or calls on
     * that channel find no handler.
     */
    public final String securityChannelName = "security";
    public final String categoryChannelName = "category_channel";
    public MethodChannel categoryChannel;
    public final String bookChannelName = "book_channel";
    public MethodChannel bookChannel;
    public final String userChannelName = "user_channel";
    public final String widgetRefreshChannelName = "widget_refresh";
    public final String paymentCaptureChannelName = "payment_capture";
    /**
     * Stays null until configureFlutterEngine runs, so onFloatingWindowEvent checks paymentChannel
     * before using it.
     */
    public MethodChannel widgetChannel;
    public MethodChannel paymentChannel;
    public WidgetRefreshReceiver widgetRefreshReceiver;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EventBus eventBus = EventBus.getDefault();
        boolean registered;
        // EventBus throws when an already registered object registers again, so registration
        // happens only after this check.
        synchronized (eventBus) {
            registered = eventBus.isRegistered(this);
        }

        // EventBus registration: collect the @Subscribe methods of this class and subscribe them
        if (!registered) {
            EventBus eventBus2 = EventBus.getDefault();
            eventBus2.register(this);
        }
        // Handles the launching intent; later intents delivered to this same instance arrive
        // through onNewIntent instead.
        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only the presence of the open_chamberlain extra matters, not its value, and a null intent is
     * ignored. A match always requests type 1 with isAuto false.
     */
    public final void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("open_chamberlain")) {
            Log.d("MainActivity", "打开记账悬浮窗");
            startFloatingWindow(MapsKt.mapOf(new Pair("type", "1"), new Pair("isAuto", Boolean.FALSE)));
        }
    }

    /**
     * Returns whether the service start was requested. It returns false without overlay
     * permission, or when building the intent or startService throws.
     */
    public final boolean startFloatingWindow(Map map) {
        if (Settings.canDrawOverlays(this)) {
            try {
                Intent intent = new Intent(this, (Class<?>) FloatingWindowService.class);
                // A null map, a missing key or a non-String value falls back to type "1".
                Object obj = map != null ? map.get("type") : null;
                String str = obj instanceof String ? (String) obj : null;
                if (str == null) {
                    str = "1";
                }
                Object obj2 = map != null ? map.get("isAuto") : null;
                // isAuto is true only for a real Boolean true; an absent value, null or the string
                // "true" all give false.
                Boolean bool = obj2 instanceof Boolean ? (Boolean) obj2 : null;
                boolean booleanValue = bool != null ? bool.booleanValue() : false;
                // Converts the string to an int extra: "0" gives 0, "2" gives 2, and anything
                // else, such as "1" or "5", gives 1.
                intent.putExtra("type", str.equals("0") ? 0 : str.equals("2") ? 2 : 1);
                intent.putExtra("isAuto", booleanValue);
                startService(intent);
                Log.d("MainActivity", "记账悬浮窗服务已启动，类型=" + str + ", 是否自动=" + booleanValue);
                return true;
            } catch (Exception e) {
                Log.e("MainActivity", "启动记账悬浮窗服务失败", e);
                return false;
            }
        }
        Log.d("MainActivity", "没有悬浮窗权限");
        return false;
    }

    /**
     * True only when accessibility is switched on globally and PaymentCaptureService appears in
     * the list of enabled services.
     */
    public final boolean isAccessibilityServiceEnabled() {
        int enabled;
        try {
            // getInt throws when the setting is absent; that case counts as disabled.
            enabled = Settings.Secure.getInt(getContentResolver(), "accessibility_enabled");
        } catch (Exception e) {
            Log.e("MainActivity", "获取辅助功能状态失败", e);
            return false;
        }
        if (enabled != 1) {
            return false;
        }
        String string = Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
        if (string == null) {
            return false;
        }
        // Case-sensitive substring test: for package name P, the text searched for is
        // P/com.lanralia.leopold_flutter.service.PaymentCaptureService.
        return StringsKt.contains(string, getPackageName() + "/" + PaymentCaptureService.class.getName(), false);
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, which MethodChannel.invokeMethod
     * requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onFloatingWindowEvent(FloatingWindowEvent floatingWindowEvent) {
        Intrinsics.checkNotNullParameter(floatingWindowEvent, "event");
        // Tells the Dart side how the window's save ended, as the services report captures.
        if (this.paymentChannel != null) {
            // Events posted before the engine is configured are dropped, because paymentChannel is
            // still null at that point.
            this.paymentChannel.invokeMethod("onFloatingWindowEvent", floatingWindowEvent.getMessage());
        }
    }

    /**
     * Runs when an engine attaches. The order is: the check and security channels, the widget
     * channel and receiver, the shared payment channel with settings and preferences, the category
     * and book channels, the user channel, and finally plugin registration.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        BinaryMessenger binaryMessenger = dartExecutor.getBinaryMessenger();
        // Channels on one messenger are routed by name, so each name holds one handler, and
        // setting another handler replaces the first.
        new MethodChannel(binaryMessenger, "widget_check").setMethodCallHandler(new MethodChannelHandler(this, 4));
        new MethodChannel(binaryMessenger, this.securityChannelName).setMethodCallHandler(new MethodChannelHandler(this, 0));
        this.widgetChannel = new MethodChannel(binaryMessenger, this.widgetRefreshChannelName);
        this.widgetRefreshReceiver = new WidgetRefreshReceiver(this, 4);
        // The receiver stays registered for the REFRESH_WIDGET action until onDestroy.
        IntentFilter intentFilter = new IntentFilter("com.example.widgetapp.REFRESH_WIDGET");
        // From SDK 31, the three-argument form registers the receiver as not exported, so
        // broadcasts from other apps don't reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 31) {
            registerReceiver(this.widgetRefreshReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.widgetRefreshReceiver, intentFilter);
        }
        MethodChannel newPaymentChannel = new MethodChannel(binaryMessenger, this.paymentCaptureChannelName);
        this.paymentChannel = newPaymentChannel;
        newPaymentChannel.setMethodCallHandler(new MethodChannelHandler(this, 2));
        MethodChannel paymentChannel = this.paymentChannel;
        if (paymentChannel != null) {
            // Both services get the same payment channel through static fields. Those fields are
            // repointed each time this method runs.
            PaymentCaptureService.flutterSink = paymentChannel;
            FloatingWindowService.mainChannel = paymentChannel;
            Log.d("KernelSettingsUtil", "设置MethodChannel成功");
            // Defaults are written only while SettingsHolder is uninitialized, so modes set
            // earlier in the process are not overwritten.
            if (!SettingsHolder.initialized) {
                SettingsHolder.wechatMode = "accessibility";
                SettingsHolder.alipayMode = "accessibility";
                SettingsHolder.jdMode = "accessibility";
                Log.d("KernelSettingsUtil", "内核设置工具类初始化完成 - 使用默认值 - 微信: " + "accessibility" + ", 支付宝: " + "accessibility" + ", 京东: " + "accessibility");
                SettingsHolder.initialized = true;
            }
            ArConfigLoader.initialize();

            try {
                SharedPreferences prefs = getSharedPreferences("notification_settings", Context.MODE_PRIVATE);
                // A missing key yields "open_app"; the null check also covers a stored null.
                String savedAction = prefs.getString("notification_action", "open_app");
                if (savedAction == null) savedAction = "open_app";
                notificationAction = savedAction;
                Log.d("MainActivity", "已从SharedPreferences加载通知栏动作: " + savedAction);
            } catch (Exception e) {
                Log.e("MainActivity", "加载通知栏动作失败", e);
                notificationAction = "open_app";
            }

            try {
                SharedPreferences prefs = getSharedPreferences("auto_record_pause", Context.MODE_PRIVATE);
                // A missing key means not paused.
                boolean savedPaused = prefs.getBoolean("is_paused", false);
                autoRecordPaused = savedPaused;
                Log.d("MainActivity", "已从SharedPreferences加载自动记账暂停状态: " + savedPaused);
            } catch (Exception e) {
                Log.e("MainActivity", "加载自动记账暂停状态失败", e);
                autoRecordPaused = false;
            }

            MethodChannel newCategoryChannel = new MethodChannel(binaryMessenger, this.categoryChannelName);
            this.categoryChannel = newCategoryChannel;
            newCategoryChannel.setMethodCallHandler(new MethodChannelHandler(this, 1));
            // The fields read back here hold the objects just created above, so control proceeds
            // to plugin registration, and the throw branches run only if a field were null.
            MethodChannel categoryChannel = this.categoryChannel;
            if (categoryChannel != null) {
                FloatingWindowService.categoryChannel = categoryChannel;
                MethodChannel newBookChannel = new MethodChannel(binaryMessenger, this.bookChannelName);
                this.bookChannel = newBookChannel;
                // The book channel's handler gets no reference to this activity, unlike the
                // MethodChannelHandler instances.
                newBookChannel.setMethodCallHandler(new CallHandler(21));
                MethodChannel bookChannel = this.bookChannel;
                if (bookChannel != null) {
                    FloatingWindowService.bookChannel = bookChannel;
                    Log.d("MainActivity", "账本通道设置完成");
                    new MethodChannel(binaryMessenger, this.userChannelName).setMethodCallHandler(new MethodChannelHandler(this, 3));
                    Log.d("MainActivity", "用户通道设置完成");
                    GeneratedPluginRegistrant.registerWith(flutterEngine);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("bookChannel");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("categoryChannel");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("paymentChannel");
        throw null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, so the field is checked and then
        // cleared.
        if (this.widgetRefreshReceiver != null) {
            unregisterReceiver(this.widgetRefreshReceiver);
            this.widgetRefreshReceiver = null;
        }
        EventBus eventBus = EventBus.getDefault();
        boolean registered;
        synchronized (eventBus) {
            registered = eventBus.isRegistered(this);
        }

        // EventBus unregistration: deactivate and drop this subscriber's subscriptions
        if (registered) {
            EventBus eventBus2 = EventBus.getDefault();
            eventBus2.unregister(this);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // With secureWindow on, the window is marked secure while paused, which keeps its content
        // out of screenshots and the recents thumbnail; onResume clears the flag again.
        if (secureWindow) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (secureWindow) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        // Focus changes follow the same rule: the window is secure while unfocused, for example
        // under the notification shade, and the flag clears once focus returns.
        if (secureWindow) {
            if (z) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    /**
     * Persists the current static flag. apply updates the in-memory preferences at once and writes
     * to disk asynchronously; failures are only logged.
     */
    public final void saveAutoRecordPauseState() {
        try {
            SharedPreferences.Editor edit = getSharedPreferences("auto_record_pause", Context.MODE_PRIVATE).edit();
            edit.putBoolean("is_paused", autoRecordPaused);
            edit.apply();
            Log.d("MainActivity", "已保存自动记账暂停状态到SharedPreferences: " + autoRecordPaused);
        } catch (Exception e) {
            Log.e("MainActivity", "保存自动记账暂停状态失败", e);
        }
    }
}
