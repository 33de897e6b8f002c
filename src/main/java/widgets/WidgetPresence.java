/*
 * Asks AppWidgetManager for the widget ids bound to BrightWidgetProvider and returns true when at
 * least one exists. A null or empty array gives false.
 */
package widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.lanralia.leopold_flutter.widget.BrightWidgetProvider;

/**
 * Whether any BrightWidgetProvider widget is placed on the home screen.
 */
public final class WidgetPresence {

    public static boolean hasActiveWidgets(Context context) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BrightWidgetProvider.class));
        return appWidgetIds != null && appWidgetIds.length > 0;
    }
}
