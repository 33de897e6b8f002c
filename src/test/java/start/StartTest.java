/*
 * Seeds the shared preferences MainActivity reads at start, launches the activity, and sends one
 * method on each channel straight through the engine's DartExecutor to show a handler is
 * registered for every channel after setup. Each reply, error or notImplemented is stored under
 * the method name, and idling the main looper after the loop delivers replies that are posted
 * rather than given at once. The checks then show that the saved notification action, pause and
 * recognition rules were loaded, that the recognition modes were set up again, and that the
 * capture service and the window service share one channel to Dart.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanralia.leopold_flutter.MainActivity;
import com.lanralia.leopold_flutter.service.FloatingWindowService;
import com.lanralia.leopold_flutter.service.PaymentCaptureService;

import config.ArConfig;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.SettingsHolder;

/** The system launches MainActivity, which configures the engine and loads the saved state. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startConfiguresEveryChannelAndLoadsTheSavedState() {
        Application app = RuntimeEnvironment.getApplication();
        // Values as an earlier run would have saved them.
        app.getSharedPreferences("notification_settings", 0).edit().putString("notification_action", "toggle_pause").commit();
        app.getSharedPreferences("auto_record_pause", 0).edit().putBoolean("is_paused", true).commit();
        app.getSharedPreferences("ar_config", 0).edit().putString("config", "{\"com.tencent.mm\":[]}").commit();
        SettingsHolder.initialized = false;
        // Modes set to "notification" with initialized false; finding "accessibility" after launch
        // shows the start set them up again.
        SettingsHolder.wechatMode = SettingsHolder.alipayMode = SettingsHolder.jdMode = "notification";
        ArConfig.config = null;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        Map<String, Object> replies = new HashMap<>();
        String[][] calls = {
            {"security", "getAppProtection"}, {"payment_capture", "getNotificationAction"},
            {"payment_capture", "getAutoRecordPaused"}, {"category_channel", "getCategoryData"},
            {"book_channel", "getAllBookList"}, {"widget_check", "hasWidgets"}, {"user_channel", "clearUserData"},
        };
        for (String[] call : calls) {
            // The channel name is the assertion message, so a failure names the channel whose call
            // was not accepted.
            assertEquals(call[0], true, dart.callPlatform(call[0], call[1], null, new MethodChannel.Result() {
                public void success(Object result) {
                    replies.put(call[1], result);
                }

                public void error(String code, String message, Object details) {
                    replies.put(call[1], "error " + code);
                }

                public void notImplemented() {
                    replies.put(call[1], "notImplemented");
                }
            }));
        }
        // Replies posted to the main looper arrive here; the map is read only afterwards.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(false, replies.get("getAppProtection"));
        assertEquals("toggle_pause", replies.get("getNotificationAction"));
        // The saved pause comes back as true.
        assertEquals(true, replies.get("getAutoRecordPaused"));
        assertEquals("[]", replies.get("getCategoryData"));
        // No widget has been placed in this test.
        assertEquals(false, replies.get("hasWidgets"));
        assertEquals(true, replies.get("clearUserData"));
        // The seeded JSON was parsed into a config holding the saved package's empty rule list.
        assertNotNull(ArConfig.config.optJSONArray("com.tencent.mm"));
        assertEquals("accessibility", SettingsHolder.wechatMode);
        assertEquals("accessibility", SettingsHolder.alipayMode);
        assertEquals("accessibility", SettingsHolder.jdMode);
        assertNotNull(PaymentCaptureService.flutterSink);
        // Both services hold the same sink object, so calls to Dart from either one go through one
        // channel.
        assertSame(PaymentCaptureService.flutterSink, FloatingWindowService.mainChannel);
    }
}
