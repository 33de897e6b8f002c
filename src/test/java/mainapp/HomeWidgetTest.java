/*
 * Checks the home-screen widget provider and its daily refresh under Robolectric. Each test writes
 * a sentence, author and date into the "HomeWidgetPreferences" store, places a widget through the
 * shadow AppWidgetManager and reads the rendered TextViews back. start first runs
 * resetWorkManager, then builds WorkManager again through the androidx.startup provider, so every
 * test gets a fresh instance and an empty work database. The second test follows one unique work
 * name from scheduling, through a job start like the one the system makes, to cancellation,
 * reading its state with work(). remove plays the system deleting a widget, which the shadow
 * manager has no call for.
 */
package mainapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.lanralia.leopold_flutter.MainActivity;
import com.lanralia.leopold_flutter.R;
import com.lanralia.leopold_flutter.widget.BrightWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The home widget and its daily WorkManager update. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {
    /**
     * Unique work name the provider is expected to enqueue under; work() queries by it, so if the
     * provider used another name every work assertion would see an empty list.
     */
    private static final String WORK = "com.example.widgetapp.DAILY_UPDATE_WORK";
    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * Explicit component for broadcasts sent straight to the provider; its package must be the
     * app's package for the broadcast to reach the registered receiver.
     */
    private final ComponentName provider = new ComponentName("com.lanralia.leopold_flutter", BrightWidgetProvider.class.getName());

    @Before
    public void start() {
        // Also runs after each test; running it first as well means a singleton left by an earlier
        // test class that launched the app cannot leak in.
        resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        // The system creates the start-up provider, which initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** WorkManager and androidx.startup keep process-wide singletons: each test starts without. */
    @After
    public void resetWorkManager() {
        // Reads WorkManagerImpl's private static instance by field name; its database is closed
        // before the reference is dropped so the open connection is released.
        WorkManagerImpl old = ReflectionHelpers.getStaticField(WorkManagerImpl.class, "sDefaultInstance");
        if (old != null) {
            old.getWorkDatabase().close();
        }
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // A delegate would be returned by getInstance in place of the default instance, so it is
        // cleared as well.
        WorkManagerImpl.setDelegate(null);
        // AppInitializer remembers which initialisers already ran; without clearing it, the next
        // setupContentProvider would skip WorkManager and leave the nulled instance empty.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    }

    private void store(String sentence, String author, String date) {
        // Mode 0 is MODE_PRIVATE; commit rather than apply makes the write finish before the
        // widget reads the store.
        app.getSharedPreferences("HomeWidgetPreferences", 0).edit()
                .putString("sentence", sentence).putString("author", author).putString("date", date).commit();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private List<WorkInfo> work() throws Exception {
        // get() blocks until the work database answers, so the list reflects every enqueue done
        // before the call.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK).get();
    }

    /** The system removes a placed widget. */
    private void remove(int id) {
        // The shadow keeps placed widgets in a private "widgetInfos" map; dropping the id there
        // makes the later hasWidgets check answer false.
        Map<Integer, ?> infos = ReflectionHelpers.getField(widgets, "widgetInfos");
        infos.remove(id);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // The broadcast is only queued; idling the main looper runs the provider's receiver before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetShowsStoredDataAndTapRefreshes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dart dart = new Dart(activity);
        // Before any widget is placed, hasWidgets answers false.
        assertEquals(false, dart.call("widget_check", "hasWidgets", null));
        store("今天 也要\n记账", "小花", "2024-03-05 08:30:00");
        int id = widgets.createWidget(BrightWidgetProvider.class, R.layout.bright_widget_layout);
        View view = widgets.getViewFor(id);
        // The stored sentence comes back with its space and newline stripped: "今天 也要\n记账" shows as
        // "今天也要记账".
        assertEquals("今天也要记账", text(view, R.id.widget_sentence));
        assertEquals("— 小花", text(view, R.id.widget_author));
        // The full timestamp "2024-03-05 08:30:00" is shown as month and day, "03/05".
        assertEquals("03/05", text(view, R.id.widget_date));
        assertEquals(true, dart.call("widget_check", "hasWidgets", null));

        // A tap redraws, asks Dart to refresh and opens the app.
        store("新的一句", "作者", "");
        // The click fires the button's pending intent; the idle below delivers it.
        view.findViewById(R.id.widget_update_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The update replaces the inflated view, so it is fetched again before reading.
        view = widgets.getViewFor(id);
        assertEquals("新的一句", text(view, R.id.widget_sentence));
        // An empty stored date shows today's date in MM/dd.
        assertEquals(new SimpleDateFormat("MM/dd", Locale.getDefault()).format(new Date()), text(view, R.id.widget_date));
        // The tap sends refreshWidget on widget_refresh with no arguments to Dart.
        assertEquals("widget_refresh refreshWidget null", dart.last());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Missing data shows the defaults; a date that does not parse shows today.
        app.getSharedPreferences("HomeWidgetPreferences", 0).edit().clear().putString("date", "昨天").commit();
        // Calls the static update directly with a store that lacks sentence and author and holds a
        // date that does not parse.
        BrightWidgetProvider.updateWidgets(app, AppWidgetManager.getInstance(app), new int[] {id}, app.getSharedPreferences("HomeWidgetPreferences", 0));
        view = widgets.getViewFor(id);
        assertEquals("数据加载失败，点击重试", text(view, R.id.widget_sentence));
        assertEquals("— 小花记账", text(view, R.id.widget_author));
        assertEquals(new SimpleDateFormat("MM/dd", Locale.getDefault()).format(new Date()), text(view, R.id.widget_date));
        remove(id);
        // After the last widget is removed, hasWidgets answers false again.
        assertEquals(false, dart.call("widget_check", "hasWidgets", null));
    }

    @Test
    public void dailyUpdateWork() throws Exception {
        // No widget: nothing is scheduled.
        BrightWidgetProvider.scheduleDailyUpdate(app);
        // Scheduling with no widget placed enqueues nothing.
        assertTrue(work().isEmpty());

        store("第一天", "小花", "");
        // Placing a widget runs the provider's update, which enqueues the work.
        int id = widgets.createWidget(BrightWidgetProvider.class, R.layout.bright_widget_layout);
        List<WorkInfo> scheduled = work();
        assertEquals(1, scheduled.size());
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.get(0).getState());
        // The first run falls just after the first midnight that follows the scheduling.
        long firstRun = scheduled.get(0).getNextScheduleTimeMillis();
        Calendar run = Calendar.getInstance();
        run.setTimeInMillis(firstRun);
        // Hour times 60 plus minute is 0 only at 00:00.
        assertEquals(0, run.get(Calendar.HOUR_OF_DAY) * 60 + run.get(Calendar.MINUTE));
        assertTrue(run.get(Calendar.SECOND) < 10);
        // Going back one day must land at or before the enqueue time (next run minus initial
        // delay), so the run is the first midnight after enqueueing, not a later one; for example,
        // enqueued at 22:15 and run at 00:00:03 the next day, one day back is 00:00:03 that
        // morning, which is before 22:15.
        run.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue(run.getTimeInMillis() <= firstRun - scheduled.get(0).getInitialDelayMillis());
        // Another update keeps the scheduled work.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        // The same work id shows the second update kept the existing work instead of replacing it.
        assertEquals(scheduled.get(0).getId(), work().get(0).getId());

        // Just after midnight the system's JobScheduler starts WorkManager's job for the work: the
        // widget is redrawn and the next run scheduled.
        store("第二天", "小花", "");
        // SystemJobService finds the work spec to run under this extras key.
        PersistableBundle job = new PersistableBundle();
        job.putString("EXTRA_WORK_SPEC_ID", scheduled.get(0).getId().toString());
        // Calling onStartJob directly takes the place of JobScheduler starting the job.
        Robolectric.setupService(SystemJobService.class).onStartJob(
                new JobParameters(null, null, 0, job, null, null, 0, false, false, false, null, null, null));
        // The worker runs on WorkManager's background executor; this polls every 50 ms for up to
        // 1200 passes (60 s) until the unique work's id changes, which means the next run was
        // enqueued, idling the main looper each time to deliver posted work.
        for (int i = 0; i < 1200 && work().get(0).getId().equals(scheduled.get(0).getId()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Delivers any widget update posted after the last poll.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("第二天", text(widgets.getViewFor(id), R.id.widget_sentence));
        List<WorkInfo> next = work();
        assertEquals(1, next.size());
        assertEquals(WorkInfo.State.ENQUEUED, next.get(0).getState());
        // A new id: each run enqueues a separate one-time work for the next day rather than
        // repeating the same one.
        assertFalse(next.get(0).getId().equals(scheduled.get(0).getId()));

        // Removing the last widget cancels the work.
        remove(id);
        // Cancelled work stays in the list with state CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
        // Cancelled (or failed) work does not count: a new widget schedules again.
        widgets.createWidget(BrightWidgetProvider.class, R.layout.bright_widget_layout);
        // The cancelled entry does not stop a new widget from enqueueing again.
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
    }
}
