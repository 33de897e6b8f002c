/*
 * Redraws a home-screen widget from the sentence, author and date saved in the
 * "HomeWidgetPreferences" store, and keeps a daily WorkManager job alive while any widget exists.
 * onUpdate and taps on the widget's button (ACTION_REFRESH) go through refreshWidgets. That method
 * checks presence, redraws every id via updateWidgets, and enqueues the job when hasScheduledWork
 * finds none. The job runs under a unique name shared with WidgetUpdateWorker and broadcasts
 * ACTION_DAILY_UPDATE back here just after midnight, and onReceive then redraws without
 * rescheduling. Delete and disable events cancel the job once no widget remains.
 */
package com.lanralia.leopold_flutter.widget;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;


import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import androidx.work.WorkManager;



import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanralia.leopold_flutter.R;

import util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import widgets.WidgetPresence;

public final class BrightWidgetProvider extends AppWidgetProvider {
    public static final int DEFAULT_INDEX;

    static {
        DEFAULT_INDEX = 0;
    }

    /**
     * Shared path for onUpdate and the tap refresh. Unlike updateWidgets alone, it returns early
     * when WidgetPresence reports no widgets, so nothing is drawn or scheduled then. It enqueues
     * the daily job only when none is pending, so repeated updates do not push back the next run
     * through the REPLACE policy.
     */
    public final void refreshWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, SharedPreferences prefs) {
        String appWidgetIds2 = Arrays.toString(appWidgetIds);
        Intrinsics.checkNotNullExpressionValue(appWidgetIds2, "toString(...)");
        Log.d("BrightWidget", "onUpdate 被调用: appWidgetIds=" + appWidgetIds2);
        if (!WidgetPresence.hasActiveWidgets(context)) {
            Log.d("BrightWidget", "未检测到小组件，跳过更新");
            return;
        }
        // The whole store is fetched only to be logged; nothing below uses this map.
        Object all = prefs.getAll();
        Log.d("BrightWidget", "widgetData中的所有键值: " + all);
        updateWidgets(context, appWidgetManager, appWidgetIds, prefs);
        if (!hasScheduledWork(context)) {
            scheduleDailyUpdate(context);
        }
    }

    /**
     * Custom actions are matched before super.onReceive, so the base class never sees them. Any
     * other action goes to super, which dispatches standard callbacks such as onUpdate, and the
     * job bookkeeping for update, delete and disable events follows. ACTION_REFRESH is handled
     * after the if-block, and every other branch returns before reaching it.
     */
    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Log.d("BrightWidget", "onReceive 被调用: action=" + intent.getAction());
        String action = intent.getAction();
        if (!Intrinsics.areEqual(action, "com.example.widgetapp.ACTION_REFRESH")) {
            if (Intrinsics.areEqual(intent.getAction(), "com.example.widgetapp.ACTION_DAILY_UPDATE")) {
                Log.d("BrightWidget", "处理定时更新操作");
                // The daily path calls updateWidgets directly and skips the presence check and
                // scheduling, because WidgetUpdateWorker has already checked presence and enqueues
                // the next run itself.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, (Class<?>) BrightWidgetProvider.class));
                String appWidgetIds2 = Arrays.toString(appWidgetIds);
                Intrinsics.checkNotNullExpressionValue(appWidgetIds2, "toString(...)");
                Log.d("BrightWidget", "获取到 appWidgetIds: " + appWidgetIds2);
                try {
                    SharedPreferences sharedPrefs2 = context.getSharedPreferences("HomeWidgetPreferences", 0);
                    Intrinsics.checkNotNullExpressionValue(sharedPrefs2, "getSharedPreferences(...)");
                    // A null id array makes this throw; the catch below logs it and the redraw and
                    // broadcast are skipped.
                    Intrinsics.checkNotNull(appWidgetIds);
                    updateWidgets(context, appWidgetManager, appWidgetIds, sharedPrefs2);
                    Log.d("BrightWidget", "定时更新小组件数据完成");
                    Intent broadcastIntent = new Intent("com.example.widgetapp.REFRESH_WIDGET");
                    // setPackage limits the REFRESH_WIDGET broadcast to this app's own receivers.
                    broadcastIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(broadcastIntent);
                    Log.d("BrightWidget", "发送广播通知应用刷新小组件数据（定时任务）");
                    return;
                } catch (Exception e) {
                    LogUtils.logError("定时更新小组件数据失败: ", e.getMessage(), "BrightWidget", e);
                    return;
                }
            }
            // For an update broadcast, super calls onUpdate, which may already have enqueued the
            // job through refreshWidgets, so the hasScheduledWork check below then finds it and
            // skips.
            super.onReceive(context, intent);
            if (Intrinsics.areEqual(intent.getAction(), "android.appwidget.action.APPWIDGET_UPDATE")) {
                if (!WidgetPresence.hasActiveWidgets(context)) {
                    Log.d("BrightWidget", "小组件更新事件，但未检测到小组件，跳过设置定时任务");
                    return;
                } else if (!hasScheduledWork(context)) {
                    Log.d("BrightWidget", "小组件更新事件，首次设置定时任务");
                    scheduleDailyUpdate(context);
                    return;
                } else {
                    Log.d("BrightWidget", "小组件更新事件，定时任务已存在，跳过设置");
                    return;
                }
            } else if (Intrinsics.areEqual(intent.getAction(), "android.appwidget.action.APPWIDGET_DELETED")) {
                Log.d("BrightWidget", "小组件删除事件，检查是否需要取消定时任务");
                if (!WidgetPresence.hasActiveWidgets(context)) {
                    try {
                        WorkManager.getInstance(context).cancelUniqueWork("com.example.widgetapp.DAILY_UPDATE_WORK");
                        Log.d("BrightWidget", "已取消定时任务");
                        return;
                    } catch (Exception e3) {
                        Log.e("BrightWidget", "取消定时任务失败: " + e3.getMessage());
                        return;
                    }
                }
                Log.d("BrightWidget", "仍有其他小组件存在，保持定时任务");
                return;
            } else if (Intrinsics.areEqual(intent.getAction(), "android.appwidget.action.APPWIDGET_DISABLED")) {
                Log.d("BrightWidget", "小组件禁用事件，检查是否需要取消定时任务");
                if (!WidgetPresence.hasActiveWidgets(context)) {
                    try {
                        WorkManager.getInstance(context).cancelUniqueWork("com.example.widgetapp.DAILY_UPDATE_WORK");
                        Log.d("BrightWidget", "已取消定时任务");
                        return;
                    } catch (Exception e4) {
                        Log.e("BrightWidget", "取消定时任务失败: " + e4.getMessage());
                        return;
                    }
                }
                Log.d("BrightWidget", "仍有其他小组件存在，保持定时任务");
                return;
            } else {
                return;
            }
        }
        // Tap path: refreshWidgets redraws all ids and may schedule the job, the app is told to
        // reload its widget data, and then its launch activity is started.
        Log.d("BrightWidget", "处理刷新操作");
        AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(context);
        int[] appWidgetIds3 = appWidgetManager2.getAppWidgetIds(new ComponentName(context, (Class<?>) BrightWidgetProvider.class));
        String appWidgetIds4 = Arrays.toString(appWidgetIds3);
        Intrinsics.checkNotNullExpressionValue(appWidgetIds4, "toString(...)");
        Log.d("BrightWidget", "获取到 appWidgetIds: " + appWidgetIds4);
        try {
            SharedPreferences sharedPrefs3 = context.getSharedPreferences("HomeWidgetPreferences", 0);
            Intrinsics.checkNotNullExpressionValue(sharedPrefs3, "getSharedPreferences(...)");
            Intrinsics.checkNotNull(appWidgetIds3);
            refreshWidgets(context, appWidgetManager2, appWidgetIds3, sharedPrefs3);
            Intent broadcastIntent2 = new Intent("com.example.widgetapp.REFRESH_WIDGET");
            broadcastIntent2.setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent2);
            Log.d("BrightWidget", "发送广播通知应用刷新小组件数据");
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which startActivity requires when
                // called from a receiver context rather than an activity.
                launchIntent.addFlags(268435456);
                context.startActivity(launchIntent);
                Log.d("BrightWidget", "启动主应用");
            } else {
                Log.e("BrightWidget", "无法获取启动意图");
            }
        } catch (Exception e5) {
            LogUtils.logError("标记小组件点击状态或启动应用失败: ", e5.getMessage(), "BrightWidget", e5);
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SharedPreferences prefs = context.getSharedPreferences("HomeWidgetPreferences", 0);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
        refreshWidgets(context, appWidgetManager, appWidgetIds, prefs);
    }

    /**
     * Builds fresh RemoteViews for each id and pushes them. Each id has its own try, so a failure
     * on one widget is logged and the loop moves on to the next. An empty id array draws nothing.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, SharedPreferences prefs) {
        for (int appWidgetId : appWidgetIds) {
            try {
                Log.d("BrightWidget", "开始更新小组件: appWidgetId=" + appWidgetId);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bright_widget_layout);
                // A missing key falls back to a retry prompt, a fixed author or an empty date; the
                // null checks guard the nullable return of getString.
                String it = prefs.getString("sentence", "数据加载失败，点击重试");
                if (it == null) {
                    it = "数据加载失败，点击重试";
                }
                String defaultAuthor = "小花记账";
                String it2 = prefs.getString("author", "小花记账");
                if (it2 != null) {
                    defaultAuthor = it2;
                }
                String it3 = prefs.getString("date", "");
                String defaultDate = it3 != null ? it3 : "";
                Log.d("BrightWidget", "从widgetData获取的数据: sentence=" + it + ", author=" + defaultAuthor + ", date=" + defaultDate);
                // Every newline and space is removed, not just trimmed, so "a b\nc" is shown as
                // "abc".
                String sentence = StringsKt.replace(StringsKt.replace(it, "\n", "", false), " ", "", false);
                String formattedDate = formatShortDate(defaultDate);
                views.setTextViewText(R.id.widget_sentence, sentence);
                views.setTextViewText(R.id.widget_author, "— " + defaultAuthor);
                views.setTextViewText(R.id.widget_date, formattedDate);
                Log.d("BrightWidget", "更新小组件视图: sentence=" + sentence + ", author=" + defaultAuthor + ", date=" + formattedDate);
                Intent intent = new Intent(context, (Class<?>) BrightWidgetProvider.class);
                intent.setAction("com.example.widgetapp.ACTION_REFRESH");
                // 134217728 is PendingIntent.FLAG_UPDATE_CURRENT. On API 31 and up, 33554432
                // (FLAG_IMMUTABLE) is added, because those versions require an explicit mutability
                // flag.
                int flags = 134217728;
                if (Build.VERSION.SDK_INT >= 31) {
                    flags = 134217728 | 33554432;
                }
                // Request code 0 and the same action for every widget mean all buttons share one
                // PendingIntent, and a tap reaches onReceive as ACTION_REFRESH.
                views.setOnClickPendingIntent(R.id.widget_update_button, PendingIntent.getBroadcast(context, 0, intent, flags));
                appWidgetManager.updateAppWidget(appWidgetId, views);
                Log.d("BrightWidget", "小组件更新成功: appWidgetId=" + appWidgetId);
            } catch (Exception e) {
                Log.e("BrightWidget", "更新小组件失败", e);
            }
        }
    }

    /**
     * Returns month/day for a value whose first space-separated token is yyyy-MM-dd, so a
     * "yyyy-MM-dd HH:mm:ss" value keeps only its date part. An empty input, or a token that fails
     * to parse, yields today's month/day instead.
     */
    public static String formatShortDate(String date) {
        if (date.length() == 0) {
            Calendar calendar = Calendar.getInstance();
            String format = new SimpleDateFormat("MM/dd", Locale.getDefault()).format(calendar.getTime());
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            return format;
        }
        try {
            String datePart = StringsKt.split(date, new String[]{" "}, false, 0).get(0);
            Date parsedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(datePart);
            Intrinsics.checkNotNull(parsedDate);
            String format2 = new SimpleDateFormat("MM/dd", Locale.getDefault()).format((java.util.Date) parsedDate);
            Intrinsics.checkNotNullExpressionValue(format2, "format(...)");
            return format2;
        } catch (Exception e) {
            Calendar calendar2 = Calendar.getInstance();
            String format3 = new SimpleDateFormat("MM/dd", Locale.getDefault()).format(calendar2.getTime());
            Intrinsics.checkNotNullExpressionValue(format3, "format(...)");
            return format3;
        }
    }

    /**
     * Blocks the calling thread on the WorkManager future until the info list for the unique name
     * is ready. Returns true as soon as one entry is in a state other than CANCELLED or FAILED, so
     * enqueued, running, blocked or succeeded work all count. An empty list or any exception gives
     * false, which makes callers enqueue a new job.
     */
    public static boolean hasScheduledWork(Context context) {
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            List<WorkInfo> workInfos = workManager.getWorkInfosForUniqueWork("com.example.widgetapp.DAILY_UPDATE_WORK").get();
            Intrinsics.checkNotNull(workInfos);
            boolean z = false;
            if (!workInfos.isEmpty()) {
                if (!workInfos.isEmpty()) {
                    Iterator<WorkInfo> it = workInfos.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        WorkInfo workInfo = it.next();
                        // Cancelled or failed work does not count as scheduled
                        if (workInfo.getState() != WorkInfo.State.CANCELLED && workInfo.getState() != WorkInfo.State.FAILED) {
                            z = true;
                            break;
                        }
                    }
                }
            }
            boolean hasWork = z;
            Log.d("BrightWidget", "检查定时任务是否存在: " + hasWork + ", workInfos: " + workInfos.size());
            return hasWork;
        } catch (Exception e) {
            LogUtils.logError("检查定时任务是否存在失败: ", e.getMessage(), "BrightWidget", e);
            return false;
        }
    }

    /**
     * Enqueues one delayed run of WidgetUpdateWorker timed for just after the next midnight, and
     * the worker re-enqueues itself after each run. REPLACE drops any pending run under the same
     * unique name, and the tag repeats that name. LINEAR backoff spaces retries 10 s, 20 s, 30 s
     * and so on apart when the worker returns retry. It does nothing when no widget exists, and
     * failures are logged, not thrown.
     */
    public static void scheduleDailyUpdate(Context context) {
        try {
            if (!WidgetPresence.hasActiveWidgets(context)) {
                Log.d("BrightWidget", "未检测到小组件，跳过设置定时任务");
                return;
            }
            Log.d("BrightWidget", "开始设置WorkManager定时任务");
            long delay = millisUntilNextUpdate();
            Log.d("BrightWidget", "计算得到的初始延迟: " + delay + "ms");
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(WidgetUpdateWorker.class).setInitialDelay(delay, TimeUnit.MILLISECONDS).setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS).addTag("com.example.widgetapp.DAILY_UPDATE_WORK");
            WorkManager.getInstance(context).enqueueUniqueWork("com.example.widgetapp.DAILY_UPDATE_WORK", ExistingWorkPolicy.REPLACE, request.build());
            Log.d("BrightWidget", "WorkManager定时任务设置成功");
        } catch (Exception e) {
            Exception e2 = e;
            Log.e("BrightWidget", "设置WorkManager定时任务失败: " + e2.getMessage());
            e2.printStackTrace();
        }
    }

    /**
     * Delay until 00:00:05 local time: fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and
     * MILLISECOND, and field 6 (DAY_OF_YEAR) moves the target one day ahead once today's has
     * passed. At 14:30:00 today's target is past, so tomorrow's is used and the delay is 9 h 30
     * min 5 s = 34,205,000 ms. At 00:00:03 the delay is 2,000 ms.
     */
    public static long millisUntilNextUpdate() {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 5);
        calendar.set(14, 0);
        long nextUpdateTime = calendar.getTimeInMillis();
        if (nextUpdateTime <= now) {
            calendar.add(6, 1);
            nextUpdateTime = calendar.getTimeInMillis();
        }
        long delay = nextUpdateTime - now;
        Log.d("BrightWidget", "计算延迟时间: 当前时间=" + now + ", 目标时间=" + nextUpdateTime + ", 延迟=" + delay + "ms");
        return delay;
    }
}
