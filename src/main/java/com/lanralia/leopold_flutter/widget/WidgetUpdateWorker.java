/*
 * Runs the daily widget job. When a widget still exists, it asks BrightWidgetProvider to redraw
 * through an ACTION_DAILY_UPDATE broadcast, then enqueues its own next run for just after the
 * following midnight under the shared unique name, so the job keeps itself going. When none
 * exists, it cancels that name and ends.
 */
package com.lanralia.leopold_flutter.widget;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import androidx.work.WorkManager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import widgets.WidgetPresence;

public final class WidgetUpdateWorker extends Worker {
    public WidgetUpdateWorker(Context context, WorkerParameters params) {
        super(context, params);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(params, "params");
    }

    /**
     * Both early exit and normal completion return success. Any exception returns retry, so
     * WorkManager reruns the job after the linear 10 s backoff set at enqueue time, and the next
     * run is enqueued only on the success path.
     */
    @Override // androidx.work.Worker
    public final Result doWork() {
        Context context = getApplicationContext();
        Log.d("WidgetUpdateWorker", "开始执行小组件更新任务");
        try {
            // Reads the provider's static field, which initialises the provider class
            int defaultIndex = BrightWidgetProvider.DEFAULT_INDEX;
            Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
            if (!WidgetPresence.hasActiveWidgets(context)) {
                Log.d("WidgetUpdateWorker", "未检测到小组件，取消定时任务");
                WorkManager.getInstance(context).cancelUniqueWork("com.example.widgetapp.DAILY_UPDATE_WORK");
                return Result.success();
            }
            // The intent names the provider class, so only that receiver gets the
            // ACTION_DAILY_UPDATE broadcast.
            Intent intent = new Intent(context, (Class<?>) BrightWidgetProvider.class);
            intent.setAction("com.example.widgetapp.ACTION_DAILY_UPDATE");
            context.sendBroadcast(intent);
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(WidgetUpdateWorker.class).setInitialDelay(millisUntilNextUpdate(), TimeUnit.MILLISECONDS).setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS).addTag("com.example.widgetapp.DAILY_UPDATE_WORK");
            WorkManager.getInstance(context).enqueueUniqueWork("com.example.widgetapp.DAILY_UPDATE_WORK", ExistingWorkPolicy.REPLACE, request.build());
            Log.d("WidgetUpdateWorker", "小组件更新任务执行成功，已设置下一次更新");
            return Result.success();
        } catch (Exception e) {
            Exception e2 = e;
            Log.e("WidgetUpdateWorker", "小组件更新任务执行失败: " + e2.getMessage());
            return Result.retry();
        }
    }

    /**
     * Same computation as the provider's copy: milliseconds until 00:00:05 local time today, or
     * tomorrow once that moment has passed. At 23:59:50 the delay is 15,000 ms.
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
        Log.d("WidgetUpdateWorker", "计算延迟时间: 当前时间=" + now + ", 目标时间=" + nextUpdateTime + ", 延迟=" + delay + "ms");
        return delay;
    }
}
