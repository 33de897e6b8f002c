/*
 * Drives the app under Robolectric from a line-based script. run reads each line, echoes it and
 * dispatches it through command; settle then drains the main looper and hands queued service and
 * activity starts to their targets, and any new toast is printed. The commands share state: the
 * MainActivity controller, the running services keyed by class name, canned Dart answers, a
 * simulated elapsed clock and job due times. Order therefore matters: launch must come before dart
 * commands, grant (or a started service) before notify and screen, and widget add before widget
 * tap or remove.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.startup.InitializationProvider;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobScheduler;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.lanralia.leopold_flutter.MainActivity;
import com.lanralia.leopold_flutter.R;
import com.lanralia.leopold_flutter.service.NotificationListenerService;
import com.lanralia.leopold_flutter.service.PaymentCaptureService;
import com.lanralia.leopold_flutter.widget.BrightWidgetProvider;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system's part (start-up, launches, settings, services, widgets, time) and the
 * Dart side's part (calls on the channels, answers to the platform's calls) for one script.
 * Each command prints what came back; every platform call to the Dart side prints as
 * "to dart CHANNEL METHOD ARGUMENTS".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h760dp")
public class Session {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Canned replies for calls the platform makes to Dart, keyed "channel method". The value is
     * JSON, or the word notImplemented or error; the handler installed in start reads them.
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Live service controllers keyed by full class name. An entry means the service counts as
     * running, which running, grant and stop all check.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Null until the first launch or the first MainActivity start that settle sees; after that
     * every start re-delivers its intent to this one instance.
     */
    private ActivityController<MainActivity> activity;
    /**
     * Incremented before each startCommand, so the first start gets id 1 and every later start
     * gets a fresh id.
     */
    private int startId;
    /**
     * Stays -1 until widget add; tap and remove act only on the most recently added widget.
     */
    private int widgetId = -1;
    /**
     * Simulated milliseconds, advanced only by wait. Job due times are measured against it rather
     * than the wall clock.
     */
    private long elapsed;
    /**
     * Maps a job id to the elapsed time at which runDueJobs may run it, recorded the first time
     * the job is seen pending.
     */
    private final Map<Integer, Long> jobsDue = new HashMap<>();

    /**
     * One script is one test run. Blank lines and lines starting with # are skipped, and every
     * other line is one command.
     */
    @Test
    public void run() throws Exception {
        // What the system does from the manifest before the app's code runs.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // The path comes from the launcher.script property that Launcher sets before running this
        // class.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("launcher.script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The outer catch keeps one failing command from ending the script: the error prints
            // and the next line still runs.
            try {
                try {
                    command(line);
                } finally {
                    settle(); // after a failed command too
                }
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            // ShadowToast holds only the latest toast, so comparing it by identity with the last
            // one printed keeps a toast from printing again after later commands.
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null && toast != lastToast) {
                lastToast = toast;
                System.out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
            }
        }
    }

    private Toast lastToast;

    /** A label's tap goes to the nearest view around it that takes taps (a list row, a grid cell). */
    private static View clickable(View v) {
        // Climbs while the view has neither a click listener nor long-click support. It stops at
        // the root, which is returned even if it takes no taps, so performClick can then report
        // false.
        while (!v.hasOnClickListeners() && !v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    private void command(String line) throws Exception {
        // The split stops at four words so the last word keeps its spaces: "dart ch m {"a": 1}"
        // gives w[3] = {"a": 1}. rest is everything after the command word.
        String[] w = line.split("\\s+", 4);
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "dart":
                // JSON arguments are optional. callPlatform returns false when no handler is
                // registered on the channel; any answer prints with the "-> " prefix.
                Object args = w.length > 3 ? fromJson(w[3]) : null;
                if (!dart().callPlatform(w[1], w[2], args, printer("-> "))) {
                    System.out.println("no handler on channel " + w[1]);
                }
                break;
            case "answer":
                // answer CHANNEL METHOD VALUE sets the reply for later calls to Dart on that
                // method, replacing any earlier one.
                answers.put(w[1] + " " + w[2], w[3]);
                break;
            case "grant":
                grant(w[1]);
                break;
            case "launch":
                launch(w.length > 1 ? w[1] : null);
                break;
            case "pause":
                // Focus is dropped before pausing and regained after resuming, and the window's
                // FLAG_SECURE state prints after each.
                activity.windowFocusChanged(false).pause();
                printSecure();
                break;
            case "resume":
                activity.resume().windowFocusChanged(true);
                printSecure();
                break;
            case "notify":
                // notify PKG title | text: everything after the package splits at the first | into
                // a title and an optional text, with spaces around the bar dropped.
                notify(w[1], rest.substring(w[1].length()).trim().split("\\s*\\|\\s*", 2));
                break;
            case "screen":
                // screen PKG a | b | c: every |-separated piece becomes one text node on the
                // captured screen.
                screen(w[1], rest.substring(w[1].length()).trim().split("\\s*\\|\\s*"));
                break;
            case "show":
                // Lists every window except the activity's base window, so overlays and dialogs
                // show with their visible views.
                for (View v : windows()) {
                    System.out.println("window " + v.getClass().getSimpleName());
                    dump(v, "  ");
                }
                break;
            case "notification":
                // running has already printed a message when the service is absent.
                if (running(PaymentCaptureService.class) != null) {
                    printNotification();
                }
                break;
            case "tap":
                if (w[1].equals("notification")) {
                    // Sends the capture notification's content intent; the settle after the
                    // command delivers whatever that intent starts.
                    notification().contentIntent.send();
                } else {
                    // The word matches an id name or a TextView's exact text in the topmost window
                    // that has it, and the tap then goes to the nearest ancestor that takes taps.
                    System.out.println(clickable(find(w[1])).performClick() ? "tapped" : "tap not handled");
                }
                break;
            case "hold":
                // Same lookup as tap, but performs a long click.
                System.out.println(clickable(find(w[1])).performLongClick() ? "held" : "hold not handled");
                break;
            // text ID with no further words clears the field; otherwise every word after the id,
            // spaces included, becomes the text.
            case "text":
                ((TextView) find(w[1])).setText(w.length > 2 ? rest.substring(w[1].length()).trim() : "");
                break;
            case "widget":
                widget(w[1]);
                break;
            case "store":
                // store FILE KEY VALUE writes with commit, so the value is on disk before the next
                // command. A missing value stores the empty string.
                app.getSharedPreferences(w[1], 0).edit().putString(w[2], w.length > 3 ? w[3] : "").commit();
                break;
            case "broadcast":
                // Restricted to the app's own package, so only its receivers get the broadcast.
                app.sendBroadcast(new Intent(w[1]).setPackage(app.getPackageName()));
                break;
            case "wait":
                // wait takes seconds, fractions allowed: "1.5" becomes 1500 ms, which is added to
                // elapsed and run on the main looper's clock.
                long ms = (long) (Double.parseDouble(w[1]) * 1000);
                elapsed += ms;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                if (ms <= 120_000) {
                    // Short waits pass on the wall clock too, which the capture cooldowns read.
                    Thread.sleep(ms);
                }
                // Jobs whose due time has passed under the new elapsed value run now.
                runDueJobs();
                break;
            case "work":
                // Prints state and tags of each WorkInfo under that unique work name; get blocks
                // until the query completes.
                for (androidx.work.WorkInfo info : androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork(w[1]).get()) {
                    System.out.println(info.getState() + " " + info.getTags());
                }
                break;
            case "prefs":
                // The TreeMap sorts the keys, so the same preferences always print in the same
                // order.
                System.out.println(new TreeMap<>(app.getSharedPreferences(w[1], 0).getAll()));
                break;
            case "snap":
                snap(w[1]);
                break;
            default:
                System.out.println("unknown command " + w[0]);
        }
    }

    // ---- the system's part ----

    private void connect(Class<? extends Service> cls, String connected) throws Exception {
        ServiceController<? extends Service> c = Robolectric.buildService(cls).create();
        services.put(cls.getName(), c);
        Class<?> k = cls;
        while (java.util.Arrays.stream(k.getDeclaredMethods()).noneMatch(m -> m.getName().equals(connected))) {
            k = k.getSuperclass();
        }
        Method m = k.getDeclaredMethod(connected);
        m.setAccessible(true);
        m.invoke(c.get());
        // Runs whatever the connection callback posted or started.
        settle();
    }

    /**
     * launch [EXTRA]: the optional word becomes a boolean extra set to true. The first launch
     * creates the activity; later ones give the intent to the existing instance through newIntent
     * instead of building a second one.
     */
    private void launch(String extra) {
        Intent intent = new Intent(app, MainActivity.class);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        if (activity == null) {
            start(intent);
            System.out.println("MainActivity started");
        } else {
            activity.newIntent(intent);
            System.out.println("MainActivity re-delivered");
        }
    }

    /** The system creates MainActivity with that intent; the Dart side answers its calls. */
    private void start(Intent intent) {
        // setup drives the activity through creation to resumed and visible. The Dart handler
        // below is installed only after setup returns.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Every call the platform makes to Dart prints, then gets its answer from answers. No
        // entry or notImplemented gives notImplemented, error gives an error result, and anything
        // else is parsed as JSON and returned: after "answer ch m {"ok":true}" the result is a map
        // with ok=true.
        dart().dartSide = (channel, call, result) -> {
            System.out.println("to dart " + channel + " " + call.method + " " + json(call.arguments));
            String a = answers.get(channel + " " + call.method);
            if (a == null || a.equals("notImplemented")) {
                result.notImplemented();
            } else if (a.equals("error")) {
                result.error("ERROR", "the Dart side failed", null);
            } else {
                result.success(fromJson(a));
            }
        };
    }

    /** The user allows the overlay or enables a service, which the system then connects (once). */
    private void grant(String what) throws Exception {
        switch (what) {
            case "overlay":
                // Only the shadow's overlay setting changes; no service is involved.
                ShadowSettings.setCanDrawOverlays(true);
                break;
            case "accessibility":
                // Both secure settings are written before connecting. The services check keeps a
                // second grant from running onServiceConnected again.
                Settings.Secure.putInt(app.getContentResolver(), "accessibility_enabled", 1);
                Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                        new ComponentName(app, PaymentCaptureService.class).flattenToString());
                if (!services.containsKey(PaymentCaptureService.class.getName())) {
                    connect(PaymentCaptureService.class, "onServiceConnected");
                }
                break;
            case "listener":
                // Same pattern for the notification listener: the setting names it, and it
                // connects only if it is not already running.
                Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                        new ComponentName(app, NotificationListenerService.class).flattenToString());
                if (!services.containsKey(NotificationListenerService.class.getName())) {
                    connect(NotificationListenerService.class, "onListenerConnected");
                }
                break;
            default:
                System.out.println("unknown grant " + what);
        }
    }

    /** Runs posted work and hands started or stopped services and activities to their targets. */
    private void settle() {
        // Allows up to 50 rounds, since each delivery can post more work or start more components.
        // A round that delivers nothing returns at once.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean more = false;
            Intent i;
            // A service not yet known is built from the class named in the intent and kept, so
            // repeated starts reach the same instance. An unknown class name ends settle with
            // IllegalStateException.
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                String name = i.getComponent().getClassName();
                ServiceController<? extends Service> c = services.get(name);
                if (c == null) {
                    try {
                        c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name, c);
                }
                System.out.println("system: start " + i.getComponent().getShortClassName() + extras(i));
                c.withIntent(i).startCommand(0, ++startId);
            }
            // stop returns true only for a known service, and that counts as progress toward
            // another round.
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                more |= stop(i.getComponent().getClassName());
            }
            // Iterates over a copy because stop removes entries. Services that stopped themselves
            // are destroyed here.
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    more |= stop(name);
                }
            }
            // Only MainActivity is really started or brought to front; other activity intents are
            // just printed by action, or component when there is none, plus their data.
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                more = true;
                if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    if (activity == null) {
                        start(i);
                        System.out.println("system: MainActivity started" + extras(i));
                    } else {
                        activity.newIntent(i);
                        System.out.println("system: MainActivity brought to front" + extras(i));
                    }
                } else {
                    System.out.println("system: start activity " + (i.getAction() != null ? i.getAction() : i.getComponent())
                            + (i.getData() != null ? " " + i.getData() : ""));
                }
            }
            // A job first seen now is due its minimum latency after the current elapsed, and
            // putIfAbsent keeps earlier due times: a job with 30000 ms latency seen at elapsed
            // 5000 is due at 35000.
            for (JobInfo job : jobScheduler().getAllPendingJobs()) {
                jobsDue.putIfAbsent(job.getId(), elapsed + job.getMinLatencyMillis());
            }
            if (!more) {
                return;
            }
        }
    }

    /** The job scheduler WorkManager uses (its own namespace on this API level). */
    private JobScheduler jobScheduler() {
        // WorkManager's SystemJobScheduler keeps its own JobScheduler in a private field, read
        // here by reflection. The app's system JobScheduler is used only when no such scheduler is
        // registered.
        for (Scheduler scheduler : WorkManagerImpl.getInstance(app).getSchedulers()) {
            if (scheduler instanceof SystemJobScheduler) {
                return ReflectionHelpers.getField(scheduler, "mJobScheduler");
            }
        }
        return app.getSystemService(JobScheduler.class);
    }

    /** The job scheduler's part: runs each pending job whose delay has passed. */
    private void runDueJobs() throws Exception {
        JobScheduler scheduler = jobScheduler();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Removed, then put back unless it runs. A job first seen here, or not yet due (due
            // 35000 at elapsed 30000), keeps or gets its due time and is skipped.
            Long due = jobsDue.remove(job.getId());
            if (due == null || due > elapsed) {
                jobsDue.put(job.getId(), due == null ? elapsed + job.getMinLatencyMillis() : due);
                continue;
            }
            // Cancelled before running so it leaves the pending list and cannot run twice; its due
            // entry is already gone.
            scheduler.cancel(job.getId());
            // A fresh SystemJobService handles each job and receives parameters carrying the job's
            // id and extras.
            ServiceController<SystemJobService> c = Robolectric.buildService(SystemJobService.class).create();
            System.out.println("system: run job " + job.getId() + " " + job.getService().getShortClassName());
            c.get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), new Bundle(), null, 0,
                    false, false, false, null, null, null));
            ShadowJobService shadow = Shadow.extract(c.get());
            // Polls up to 250 times at 20 ms, about 5 seconds of wall time, idling the main looper
            // each time until the job reports finished. The service is destroyed either way, and
            // settle then delivers what the job started.
            for (int i = 0; i < 250 && !shadow.getIsJobFinished(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            c.destroy();
            settle();
        }
    }

    /**
     * Destroys and forgets the service and returns whether it was known. An unknown name prints
     * nothing.
     */
    private boolean stop(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c != null) {
            c.destroy();
            System.out.println("system: stopped " + name.substring(name.lastIndexOf('.') + 1));
        }
        return c != null;
    }

    /** The service if the system has it running, else null after saying so. */
    private <T extends Service> T running(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        if (c == null) {
            System.out.println(cls.getSimpleName() + " not running");
        }
        return c == null ? null : cls.cast(c.get());
    }

    private void notify(String pkg, String[] titleText) {
        // Without a connected listener there is nothing to deliver to, and running has already
        // said so.
        NotificationListenerService listener = running(NotificationListenerService.class);
        if (listener == null) {
            return;
        }
        // Builds a notification on the "payments" channel with the title and an optional text,
        // stamped with the current time.
        Notification n = new Notification.Builder(app, "payments")
                .setContentTitle(titleText[0])
                .setContentText(titleText.length > 1 ? titleText[1] : "")
                .setSmallIcon(R.drawable.leopold)
                .setWhen(System.currentTimeMillis())
                .build();
        // Wraps it as posted by pkg with id 1 and hands it straight to onNotificationPosted, as
        // the system would.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        listener.onNotificationPosted(sbn);
    }

    private void screen(String pkg, String[] texts) {
        // Without a connected capture service, screen does nothing beyond the not-running message.
        PaymentCaptureService capture = running(PaymentCaptureService.class);
        if (capture == null) {
            return;
        }
        // Builds a one-level accessibility tree: a root for pkg with one text child per piece. The
        // tree becomes the service's active window root before the event is sent.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        for (String t : texts) {
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
            child.setPackageName(pkg);
            child.setText(t);
            shadowOf(root).addChild(child);
        }
        ((ShadowAccessibilityService) Shadow.extract(capture)).setRootInActiveWindow(root);
        // A window-state-changed event from the same package prompts the service to read that
        // tree.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName("android.widget.FrameLayout");
        capture.onAccessibilityEvent(event);
    }

    /**
     * add sends ENABLED only when the provider has no widget yet, then creates one and remembers
     * its id. tap clicks the widget's update button. remove drops the widget, sends DELETED with
     * its id, and sends DISABLED when none are left. After add and tap the widget's texts print;
     * remove prints the remaining count and returns without settling.
     */
    private void widget(String what) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager shadow = shadowOf(manager);
        ComponentName provider = new ComponentName(app, BrightWidgetProvider.class);
        switch (what) {
            case "add":
                if (manager.getAppWidgetIds(provider).length == 0) {
                    new BrightWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
                }
                widgetId = shadow.createWidget(BrightWidgetProvider.class, R.layout.bright_widget_layout);
                break;
            case "tap":
                shadow.getViewFor(widgetId).findViewById(R.id.widget_update_button).performClick();
                break;
            case "remove":
                // The widget is dropped from the shadow's private widgetInfos map by reflection,
                // so getAppWidgetIds no longer lists it.
                Map<Integer, ?> infos = ReflectionHelpers.getField(shadow, "widgetInfos");
                infos.remove(widgetId);
                new BrightWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                        .setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
                if (infos.isEmpty()) {
                    new BrightWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
                }
                System.out.println("widgets left: " + manager.getAppWidgetIds(provider).length);
                return;
            default:
                System.out.println("unknown widget command " + what);
                return;
        }
        // Runs what the provider or the click posted before the widget's views are read.
        settle();
        View view = shadow.getViewFor(widgetId);
        System.out.println("widget " + widgetId + ": " + texts(view, new StringBuilder()).toString().trim());
    }

    // ---- what the user sees ----

    private List<View> windows() {
        // Keeps every view added to the window manager except those whose params mark a base
        // application window; views without window params are kept. find searches this list from
        // its end, and snap draws its first entry.
        List<View> list = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (!(lp instanceof WindowManager.LayoutParams)
                    || ((WindowManager.LayoutParams) lp).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                list.add(v);
            }
        }
        return list;
    }

    private void dump(View v, String indent) {
        // An invisible view is skipped along with its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = name(v);
        String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : null;
        // A line prints only for a view with an id name or nonempty text, but visible groups are
        // always recursed into, so deeper labels still show, indented one level further.
        if (id != null || (text != null && !text.isEmpty())) {
            System.out.println(indent + (id != null ? id : "-") + (text != null ? " \"" + text + "\"" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    private StringBuilder texts(View v, StringBuilder sb) {
        // Unlike dump, includes invisible views and empty texts as name="text" pairs; a TextView
        // without an id shows null as its name.
        if (v instanceof TextView) {
            sb.append(name(v)).append("=\"").append(((TextView) v).getText()).append("\" ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
        return sb;
    }

    private static String name(View v) {
        // Returns null for views with no id, so callers can skip them.
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            // Ids the resources cannot name fall back to "#" plus the number.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "#" + v.getId();
        }
    }

    /** The visible view with that id name, looked up from the top window down. */
    private View find(String id) {
        List<View> list = windows();
        // Later windows are searched first, so a view in an overlay or dialog wins over one with
        // the same name beneath it.
        for (int i = list.size() - 1; i >= 0; i--) {
            View v = find(list.get(i), id);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no visible view " + id);
    }

    private static View find(View v, String id) {
        // Depth-first, parent before children, with invisible subtrees skipped. A view matches by
        // id name or by exact text, so a label's text works as a locator.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (id.equals(name(v)) || (v instanceof TextView && id.equals(String.valueOf(((TextView) v).getText())))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Notification notification() {
        // The capture notification is looked up by id 101; tapping it requires that it exist.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        if (n == null) {
            throw new IllegalStateException("no capture notification");
        }
        return n;
    }

    private void printNotification() {
        // Prints the title, the text and where a tap leads: activity, service or broadcast, named
        // by the target's short class name, or its action when there is no component, plus sorted
        // extras.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        if (n == null) {
            System.out.println("no capture notification");
            return;
        }
        PendingIntent tap = n.contentIntent;
        Intent target = tap == null ? null : shadowOf(tap).getSavedIntent();
        System.out.println("title=\"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" text=\""
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" tap="
                + (target == null ? "nothing" : (shadowOf(tap).isActivityIntent() ? "activity " : shadowOf(tap).isServiceIntent()
                ? "service " : "broadcast ") + (target.getComponent() != null ? target.getComponent().getShortClassName() : target.getAction())
                + extras(target)));
    }

    private void printSecure() {
        // Reads the activity window's current flags, so the result shows FLAG_SECURE after the
        // preceding pause or resume.
        int flags = activity.get().getWindow().getAttributes().flags;
        System.out.println("FLAG_SECURE=" + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
    }

    private void snap(String file) throws Exception {
        // Draws the first window into a PNG. With native graphics mode set on the class, drawing
        // produces real pixels.
        List<View> list = windows();
        if (list.isEmpty()) {
            System.out.println("no window to draw");
            return;
        }
        View v = list.get(0);
        // A window never laid out is measured at exactly 1080 wide and at most 1920 high, then
        // laid out at that measured size before drawing.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + v.getWidth() + "x" + v.getHeight() + ")");
    }

    // ---- the Dart side's part ----

    private DartExecutor dart() {
        // Requires a launched activity. The executor belongs to its Flutter engine, so calls to
        // platform handlers and the dartSide handler both go through it.
        if (activity == null) {
            throw new IllegalStateException("launch the app first");
        }
        return activity.get().getFlutterEngine().getDartExecutor();
    }

    private static MethodChannel.Result printer(String prefix) {
        // Prints whichever outcome the handler gives, each with the prefix; success values print
        // as JSON.
        return new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println(prefix + json(result));
            }

            public void error(String code, String message, Object details) {
                System.out.println(prefix + "error " + code + ": " + message);
            }

            public void notImplemented() {
                System.out.println(prefix + "notImplemented");
            }
        };
    }

    private static String extras(Intent i) {
        // Returns the empty string when there are no extras; otherwise the extras print as a map
        // sorted by key, after a leading space.
        if (i.getExtras() == null) {
            return "";
        }
        Map<String, Object> map = new TreeMap<>();
        for (String key : i.getExtras().keySet()) {
            map.put(key, i.getExtras().get(key));
        }
        return " " + map;
    }

    static String json(Object value) {
        // Strings are quoted explicitly. Other values go through JSONObject.wrap, which turns maps
        // and lists into JSON; when wrap gives null, the value's own text is used.
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        Object wrapped = JSONObject.wrap(value);
        return String.valueOf(wrapped == null ? value : wrapped);
    }

    /**
     * Parses one JSON value and converts it to plain maps, lists and scalars, so {"a":[1,null]}
     * becomes a map of a to [1, null]. Malformed text becomes IllegalArgumentException naming the
     * text.
     */
    static Object fromJson(String text) {
        try {
            return plain(new JSONTokener(text).nextValue());
        } catch (Exception e) {
            throw new IllegalArgumentException("bad JSON: " + text, e);
        }
    }

    /**
     * Recurses through objects and arrays. JSON null becomes Java null, and other scalars stay as
     * the tokener parsed them.
     */
    private static Object plain(Object v) throws Exception {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, plain(((JSONObject) v).get(key)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                list.add(plain(((JSONArray) v).get(i)));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }
}
