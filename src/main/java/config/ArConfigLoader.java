/*
 * Reads the saved rule text from the private "ar_config" preferences under key "config" and parses
 * it into ArConfig.config. When nothing is saved, or the text is not valid JSON, the field is left
 * as it was.
 */
package config;

import android.content.Context;
import android.util.Log;

import com.lanralia.leopold_flutter.App;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the recognition rules that PaymentRuleParser.updateArConfig saved, so they survive a
 * restart.
 */
public final class ArConfigLoader {
    public static final String PREFS_NAME = "ar_config";
    public static final String KEY_CONFIG = "config";

    public static void initialize() {
        App app = App.appInstance;
        // Without the application instance there are no preferences to read, so the call returns
        // without touching ArConfig.config.
        if (app == null) {
            return;
        }
        String saved = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CONFIG, null);
        if (saved == null) {
            Log.d("ArConfigLoader", "没有已保存的识别规则");
            return;
        }
        try {
            ArConfig.config = new JSONObject(saved);
            Log.d("ArConfigLoader", "已加载识别规则: " + saved);
        } catch (JSONException e) {
            Log.e("ArConfigLoader", "加载识别规则失败", e);
        }
    }
}
