/*
 * Keeps the MainActivity it was built with. On every broadcast it receives, it forwards a
 * no-argument "refreshWidget" call through that activity's widgetChannel.
 */
package widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanralia.leopold_flutter.MainActivity;

/**
 * MainActivity's receiver of the widget's REFRESH_WIDGET broadcast (sent on a widget tap and on
 * each daily run): asks the Dart side over the "widget_refresh" channel to refresh the data the
 * widget shows.
 */
public final class WidgetRefreshReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    /** {@code handlerId} is the handler id, which this receiver does not use. */
    public WidgetRefreshReceiver(MainActivity activity, int handlerId) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("MainActivity", "收到小组件刷新广播，通知Flutter刷新小组件数据");
        // When widgetChannel is null the broadcast is only logged and then dropped, with no retry.
        if (this.activity.widgetChannel != null) {
            this.activity.widgetChannel.invokeMethod("refreshWidget", null);
        }
    }
}
