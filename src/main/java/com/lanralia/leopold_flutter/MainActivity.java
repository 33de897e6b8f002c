package com.lanralia.leopold_flutter;

import B2.Intrinsics;

import B0.BinaryMessenger;

import I2.StringUtils;

import K2.TouchListener;

import O1.WidgetRefreshReceiver;

import Q1.ActivityDelegate;
import Q1.BaseActivity;

import R1.FlutterEngine;

import S1.DartExecutor;

import V0.SettingsHolder;
import V0.ServiceLog;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import app.channel.MethodChannelHandler;

import b3.ArConfig;
import b3.ArConfigLoader;

import com.lanralia.leopold_flutter.service.FloatingWindowService;
import com.lanralia.leopold_flutter.service.PaymentCaptureService;

import g0.LogUtils;

import io.flutter.plugins.GeneratedPluginRegistrant;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import account.model.FloatingWindowEvent;

import l2.CallHandler;

import o2.KeyValue;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.android.AndroidComponentsImpl;

import p2.MapUtils;

import t3.EventBus;
import t3.FindState;
import t3.Subscribe;
import t3.SubscriberMethod;
import t3.SubscriberMethodFinder;
import t3.Subscription;

public final class MainActivity extends BaseActivity {

    public static String notificationAction = "open_app";
    public static boolean autoRecordPaused = false;
    public static boolean secureWindow = false;
    public final String securityChannelName = "security";
    public final String categoryChannelName = "category_channel";
    public ServiceLog categoryChannel;
    public final String bookChannelName = "book_channel";
    public ServiceLog bookChannel;
    public final String userChannelName = "user_channel";
    public final String widgetRefreshChannelName = "widget_refresh";
    public final String paymentCaptureChannelName = "payment_capture";
    public ServiceLog widgetChannel;
    public ServiceLog paymentChannel;
    public WidgetRefreshReceiver widgetRefreshReceiver;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EventBus eventBus = EventBus.getDefault();
        boolean registered;
        synchronized (eventBus) {
            // Checked first because registering the same subscriber twice makes EventBus throw.
            registered = eventBus.typesBySubscriber.containsKey(this);
        }

        // EventBus registration: collect the @Subscribe methods of this class and subscribe them
        if (!registered) {
            EventBus eventBus2 = EventBus.getDefault();
            if (ArConfig.isAndroidSdkAvailable()) {
                try {
                    if (false) {
                        throw (ClassNotFoundException) null;
                    }
                    // Fails when the EventBus Android components are missing
                    AndroidComponentsImpl androidComponents = AndroidComponentsImpl.c;
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("It looks like you are using EventBus on Android, make sure to add the \"eventbus\" Android library to your dependencies.");
                }
            }
            Class<?> cls = MainActivity.class;
            SubscriberMethodFinder subscriberMethodFinder = eventBus2.subscriberMethodFinder;
            subscriberMethodFinder.getClass();
            // The scan below runs once per class; later registrations reuse the cached method
            // list.
            List<SubscriberMethod> list = (List<SubscriberMethod>) SubscriberMethodFinder.METHOD_CACHE.get(cls);
            if (list == null) {
                FindState[] findStateArr = SubscriberMethodFinder.FIND_STATE_POOL;
                FindState findState = null;
                synchronized (findStateArr) {
                    // Borrows a FindState from the four-slot pool and nulls the slot so no other
                    // thread takes it. A new FindState is made only when all slots are empty.
                    for (int i2 = 0; i2 < 4; i2++) {
                        FindState[] findStateArr2 = SubscriberMethodFinder.FIND_STATE_POOL;
                        findState = findStateArr2[i2];
                        if (findState != null) {
                            findStateArr2[i2] = null;
                            break;
                        }
                    }
                }
                if (findState == null) {
                    findState = new FindState();
                }
                findState.clazz = cls;
                findState.fallbackUsed = false;
                while (true) {
                    Class<?> cls2 = findState.clazz;
                    if (cls2 != null) {
                        Method[] methods;
                        try {
                            methods = cls2.getDeclaredMethods();
                        } catch (Throwable th) {
                            try {
                                // getMethods already includes inherited public methods, so
                                // fallbackUsed stops the superclass walk below.
                                methods = findState.clazz.getMethods();
                                findState.fallbackUsed = true;
                            } catch (LinkageError e) {
                                throw new TouchListener(LogUtils.concat("Could not inspect methods of ".concat(findState.clazz.getName()), ". Please make this class visible to EventBus annotation processor to avoid reflection."), e);
                            }
                        }
                        int length = methods.length;
                        for (int i3 = 0; i3 < length; i3++) {
                            Method method = methods[i3];
                            int modifiers = method.getModifiers();
                            // Keeps public methods only. 5192 = ABSTRACT 1024 + STATIC 8 + BRIDGE
                            // 64 + SYNTHETIC 4096, so these modifier kinds are excluded.
                            if ((modifiers & 1) != 0 && (modifiers & 5192) == 0) {
                                Class<?>[] clsArr = method.getParameterTypes();
                                if (clsArr.length == 1) {
                                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                                    if (subscribe != null) {
                                        Class<?> cls3 = clsArr[0];
                                        boolean z;
                                        // The first method for an event type is stored directly.
                                        // On a second method for the same type, the earlier one is
                                        // checked via checkAdd, then replaced by the FindState
                                        // itself as a marker, so later methods skip that step.
                                        Object obj = findState.anyMethodByEventType.put(cls3, method);
                                        if (obj == null) {
                                            z = true;
                                        } else {
                                            if (obj instanceof Method) {
                                                if (findState.checkAdd((Method) obj, cls3)) {
                                                    findState.anyMethodByEventType.put(cls3, findState);
                                                } else {
                                                    throw new IllegalStateException();
                                                }
                                            }
                                            z = findState.checkAdd(method, cls3);
                                        }
                                        if (z) {
                                            findState.subscriberMethods.add(new SubscriberMethod(method, cls3, subscribe.threadMode(), subscribe.priority(), subscribe.sticky()));
                                        }
                                    }
                                }
                            }
                        }
                        if (findState.fallbackUsed) {
                            findState.clazz = null;
                        } else {
                            Class<?> superclass = findState.clazz.getSuperclass();
                            findState.clazz = superclass;
                            String name = superclass.getName();
                            // Stops at platform classes; their methods are never subscribers.
                            if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.") || name.startsWith("androidx.")) {
                                findState.clazz = null;
                            }
                        }
                    } else {
                        // Copied before clearing, because the FindState is reset and returned to
                        // the pool for reuse.
                        ArrayList arrayList = new ArrayList(findState.subscriberMethods);
                        findState.subscriberMethods.clear();
                        findState.anyMethodByEventType.clear();
                        findState.subscriberClassByMethodKey.clear();
                        StringBuilder sb = findState.methodKeyBuilder;
                        sb.setLength(0);
                        findState.clazz = null;
                        findState.fallbackUsed = false;
                        synchronized (SubscriberMethodFinder.FIND_STATE_POOL) {
                            for (int i4 = 0; i4 < 4; i4++) {
                                FindState[] findStateArr3 = SubscriberMethodFinder.FIND_STATE_POOL;
                                // If all four slots are taken, this FindState is simply dropped.
                                if (findStateArr3[i4] == null) {
                                    findStateArr3[i4] = findState;
                                    break;
                                }
                            }
                        }
                        // A class without any public @Subscribe method cannot be registered.
                        if (arrayList.isEmpty()) {
                            throw new TouchListener("Subscriber " + cls + " and its super classes have no public methods with the @Subscribe annotation");
                        }
                        SubscriberMethodFinder.METHOD_CACHE.put(cls, arrayList);
                        list = arrayList;
                        break;
                    }
                }
            }
            // The subscription maps are shared across threads, so all methods are added under the
            // bus lock.
            synchronized (eventBus2) {
                Iterator<SubscriberMethod> it = list.iterator();
                while (it.hasNext()) {
                    eventBus2.subscribe(this, it.next());
                }
            }
        }
        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Fails fast on a null intent, before the base class and handleIntent see it.
        Intrinsics.e(intent, "intent");
        super.onNewIntent(intent);
        // Handles launches that reach an existing activity instance the same way as the first
        // launch in onCreate.
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        // Only the presence of the extra matters; its value is ignored.
        if (intent != null && intent.hasExtra("open_chamberlain")) {
            Log.d("MainActivity", "打开记账悬浮窗");
            startFloatingWindow(MapUtils.mapOf(new KeyValue("type", "1"), new KeyValue("isAuto", Boolean.FALSE)));
        }
    }

    /**
     * Returns true only when overlay permission is granted and startService did not throw. A
     * missing map, a non-String "type" or a non-Boolean "isAuto" falls back to type 1 and isAuto
     * false.
     */
    public final boolean startFloatingWindow(Map map) {
        if (Settings.canDrawOverlays(this)) {
            try {
                Intent intent = new Intent(this, (Class<?>) FloatingWindowService.class);
                Object obj = map != null ? map.get("type") : null;
                String str = obj instanceof String ? (String) obj : null;
                if (str == null) {
                    str = "1";
                }
                Object obj2 = map != null ? map.get("isAuto") : null;
                Boolean bool = obj2 instanceof Boolean ? (Boolean) obj2 : null;
                boolean booleanValue = bool != null ? bool.booleanValue() : false;
                // "0" maps to 0 and "2" maps to 2; any other text, such as "5" or "", maps to 1.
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

    public final boolean isAccessibilityServiceEnabled() {
        int enabled;
        try {
            // getInt throws when the setting does not exist, so a missing setting counts as
            // disabled.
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
        // Plain substring match on the "package/fully.qualified.ServiceClass" component name
        // within the stored list of enabled services.
        return StringUtils.contains(string, getPackageName() + "/" + PaymentCaptureService.class.getName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onFloatingWindowEvent(FloatingWindowEvent floatingWindowEvent) {
        Intrinsics.e(floatingWindowEvent, "event");
        throw null;
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.e(flutterEngine, "flutterEngine");
        ActivityDelegate delegate = this.delegate;
        // Plugins are registered here only when there is no delegate or its config reports no
        // attached engine.
        if (delegate == null || !delegate.config.engineAttached) {
            ArConfig.registerPlugins(flutterEngine);
        }
        DartExecutor dartExecutor = flutterEngine.dartExecutor;
        BinaryMessenger binaryMessenger = (BinaryMessenger) dartExecutor.binaryMessenger;
        new ServiceLog(binaryMessenger, "widget_check").setMethodCallHandler(new MethodChannelHandler(this, 4));
        new ServiceLog(binaryMessenger, this.securityChannelName).setMethodCallHandler(new MethodChannelHandler(this, 0));
        this.widgetChannel = new ServiceLog(binaryMessenger, this.widgetRefreshChannelName);
        this.widgetRefreshReceiver = new WidgetRefreshReceiver(this, 4);
        IntentFilter intentFilter = new IntentFilter("com.lanralia.leopold_flutter.REFRESH_WIDGET");
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and above, the flagged overload keeps the refresh broadcast from other
            // apps. Older versions use the plain overload.
            registerReceiver(this.widgetRefreshReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.widgetRefreshReceiver, intentFilter);
        }
        ServiceLog serviceLog = new ServiceLog(binaryMessenger, this.paymentCaptureChannelName);
        this.paymentChannel = serviceLog;
        serviceLog.setMethodCallHandler(new MethodChannelHandler(this, 2));
        ServiceLog serviceLog2 = this.paymentChannel;
        if (serviceLog2 != null) {
            // Both services reach Dart through this shared static channel. They see it only after
            // the engine has been configured, and the activity does not clear it.
            PaymentCaptureService.flutterSink = serviceLog2;
            FloatingWindowService.mainChannel = serviceLog2;
            Log.d("KernelSettingsUtil", "设置MethodChannel成功");
            // The static flag makes the default modes apply once per process, even when the engine
            // is configured again.
            if (!SettingsHolder.initialized) {
                SettingsHolder.wechatMode = "accessibility";
                SettingsHolder.alipayMode = "accessibility";
                SettingsHolder.jdMode = "accessibility";
                Log.d("KernelSettingsUtil", "内核设置工具类初始化完成 - 使用默认值 - 微信: " + "accessibility" + ", 支付宝: " + "accessibility" + ", 京东: " + "accessibility");
                SettingsHolder.initialized = true;
            }
            ArConfigLoader.initialize();

            try {
                // These preference file and key names must match saveAutoRecordPauseState and
                // whatever writes the notification action.
                SharedPreferences prefs = getSharedPreferences("notification_settings", Context.MODE_PRIVATE);
                String savedAction = prefs.getString("notification_action", "open_app");
                // Covers a stored null value; the default applies only when the key is absent.
                if (savedAction == null) savedAction = "open_app";
                // Kept static so the value stays shared process-wide across activity recreation.
                notificationAction = savedAction;
                Log.d("MainActivity", "已从SharedPreferences加载通知栏动作: " + savedAction);
            } catch (Exception e) {
                Log.e("MainActivity", "加载通知栏动作失败", e);
                notificationAction = "open_app";
            }

            try {
                SharedPreferences prefs = getSharedPreferences("auto_record_pause", Context.MODE_PRIVATE);
                boolean savedPaused = prefs.getBoolean("is_paused", false);
                autoRecordPaused = savedPaused;
                Log.d("MainActivity", "已从SharedPreferences加载自动记账暂停状态: " + savedPaused);
            } catch (Exception e) {
                Log.e("MainActivity", "加载自动记账暂停状态失败", e);
                // On a read failure, the pause state falls back to not paused.
                autoRecordPaused = false;
            }

            ServiceLog serviceLog3 = new ServiceLog(binaryMessenger, this.categoryChannelName);
            this.categoryChannel = serviceLog3;
            serviceLog3.setMethodCallHandler(new MethodChannelHandler(this, 1));
            ServiceLog serviceLog4 = this.categoryChannel;
            if (serviceLog4 != null) {
                FloatingWindowService.categoryChannel = serviceLog4;
                ServiceLog serviceLog5 = new ServiceLog(binaryMessenger, this.bookChannelName);
                this.bookChannel = serviceLog5;
                serviceLog5.setMethodCallHandler(new CallHandler(21));
                ServiceLog serviceLog6 = this.bookChannel;
                if (serviceLog6 != null) {
                    // The book channel uses a handler that does not receive this activity.
                    FloatingWindowService.bookChannel = serviceLog6;
                    Log.d("MainActivity", "账本通道设置完成");
                    new ServiceLog(binaryMessenger, this.userChannelName).setMethodCallHandler(new MethodChannelHandler(this, 3));
                    Log.d("MainActivity", "用户通道设置完成");
                    // Runs last, after all app channels are set up.
                    GeneratedPluginRegistrant.registerWith(flutterEngine);
                    return;
                }
                Intrinsics.h("bookChannel");
                throw null;
            }
            Intrinsics.h("categoryChannel");
            throw null;
        }
        Intrinsics.h("paymentChannel");
        throw null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The receiver is registered only in configureFlutterEngine, so the null check covers
        // destruction before the engine was configured.
        if (this.widgetRefreshReceiver != null) {
            unregisterReceiver(this.widgetRefreshReceiver);
            // Cleared so a repeated onDestroy does not unregister twice, which would throw.
            this.widgetRefreshReceiver = null;
        }
        EventBus eventBus = EventBus.getDefault();
        boolean registered;
        synchronized (eventBus) {
            registered = eventBus.typesBySubscriber.containsKey(this);
        }

        // EventBus unregistration: deactivate and drop this subscriber's subscriptions
        if (registered) {
            EventBus eventBus2 = EventBus.getDefault();
            synchronized (eventBus2) {
                List<Class<?>> list = (List<Class<?>>) eventBus2.typesBySubscriber.get(this);
                if (list != null) {
                    for (Class<?> cls : list) {
                        List<Subscription> list2 = (List<Subscription>) eventBus2.subscriptionsByEventType.get(cls);
                        if (list2 != null) {
                            int size = list2.size();
                            int i = 0;
                            while (i < size) {
                                Subscription subscription = list2.get(i);
                                if (subscription.subscriber == this) {
                                    // Marked inactive so any event delivery already in flight
                                    // skips this subscriber.
                                    subscription.active = false;
                                    list2.remove(i);
                                    // Steps back after removal so the element shifted into slot i
                                    // is still checked. For example, removing index 1 of 3 leaves
                                    // size 2 and checks the new index 1 next.
                                    i--;
                                    size--;
                                }
                                i++;
                            }
                        }
                    }
                    eventBus2.typesBySubscriber.remove(this);
                } else {
                    eventBus2.logger.log(Level.WARNING, "Subscriber to unregister was not registered before: " + MainActivity.class);
                }
            }
        }
    }

    // 8192 is WindowManager.LayoutParams.FLAG_SECURE
    @Override
    public final void onPause() {
        super.onPause();
        // Set while paused, so the recents thumbnail and screenshots hide the content.
        if (secureWindow) {
            getWindow().setFlags(8192, 8192);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (secureWindow) {
            getWindow().clearFlags(8192);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        if (secureWindow) {
            // Content is protected whenever the window loses focus, and unprotected again when
            // focus returns.
            if (z) {
                getWindow().clearFlags(8192);
            } else {
                getWindow().setFlags(8192, 8192);
            }
        }
    }

    /**
     * apply writes asynchronously and ignores write failures. The key and file must match the
     * loader in configureFlutterEngine.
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
