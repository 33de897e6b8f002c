/*
 * Validates incoming rule maps and stores them in ArConfig.config and the app's preferences, hands
 * out copies of one app's rules, and matches screens and notifications against the rules. Every
 * matching call reads ArConfig.config again through accessibilityRules, which builds
 * PaymentRuleSpec objects with default values. findAmount and paymentType then turn one spec and
 * one text into an amount string and a 0/1 type. The texts of a screen's nodes are joined with
 * newlines into a single string first, so one pattern can span several nodes.
 */
package app.payment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lanralia.leopold_flutter.App;

import config.ArConfig;
import config.ArConfigLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import node.NodeFinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import payment.NotificationPayload;
import payment.ParsedPayment;
import payment.PaymentRuleSpec;

/**
 * Applies the recognition rules of ArConfig.config. Rules are grouped by app package; a rule of
 * type "accessibility" reads the payment app's screen, one of type "notification" its
 * notifications. A pattern that does not compile, or a group the pattern lacks, counts as no
 * match.
 */
public final class PaymentRuleParser {
    private static final String TAG = "ArConfigHandler";

    /** Stores and saves the rules; false unless every app's value is an array of rule objects. */
    public static boolean updateArConfig(Map<String, Object> rules) throws JSONException {
        // The new object is only assigned to ArConfig.config once every entry has passed, so a
        // rejected map leaves the previous rules in force.
        JSONObject config = new JSONObject();
        for (Map.Entry<String, Object> entry : rules.entrySet()) {
            // wrap turns a Collection or an array into a JSONArray and a Map into a JSONObject.
            // Anything else, such as a single map or a string, fails the array check.
            Object value = JSONObject.wrap(entry.getValue());
            if (!(value instanceof JSONArray)) {
                Log.e(TAG, "规则不是数组: " + entry.getKey());
                return false;
            }
            JSONArray appRules = (JSONArray) value;
            for (int i = 0; i < appRules.length(); i++) {
                // One bad element rejects the whole update, not only the rules of its own app.
                if (!(appRules.get(i) instanceof JSONObject)) {
                    Log.e(TAG, "规则不是对象: " + entry.getKey() + "[" + i + "]");
                    return false;
                }
            }
            config.put(entry.getKey(), appRules);
        }
        ArConfig.config = config;
        App app = App.appInstance;
        if (app != null) {
            // apply writes in the background. With no App instance the rules last only in memory.
            app.getSharedPreferences(ArConfigLoader.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(ArConfigLoader.KEY_CONFIG, config.toString()).apply();
        }
        return true;
    }

    /** A copy of the app's rules whose array values (the keyword lists) are java.util.Lists. */
    public static JSONArray getRulesForApp(String packageName) throws JSONException {
        JSONObject config = ArConfig.config;
        JSONArray rules = config != null ? config.optJSONArray(packageName) : null;
        if (rules == null) {
            return null;
        }
        JSONArray copy = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            Object item = rules.opt(i);
            if (item instanceof JSONObject) {
                JSONObject rule = (JSONObject) item;
                JSONObject ruleCopy = new JSONObject();
                for (Iterator<String> keys = rule.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = rule.opt(key);
                    // Only arrays at the top level of a rule are converted. Non-string elements
                    // are dropped, so ["a", 3] becomes ["a"].
                    if (value instanceof JSONArray) {
                        value = strings((JSONArray) value);
                    }
                    ruleCopy.put(key, value);
                }
                item = ruleCopy;
            }
            copy.put(item);
        }
        return copy;
    }

    /** True when an "accessibility" rule's success pattern is found in the window's text. */
    public static boolean matchAppRules(AccessibilityNodeInfo root, String packageName) {
        // The node texts are collected again on every call.
        String text = TextUtils.join("\n", NodeFinder.getInstance().collectTexts(root));
        for (PaymentRuleSpec spec : accessibilityRules(packageName)) {
            // Patterns are compiled anew for each rule and call. An invalid pattern is logged, and
            // the next rule is tried.
            try {
                if (Pattern.compile(spec.successPattern).matcher(text).find()) {
                    return true;
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "无效的规则: " + spec.successPattern + ": " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * The payment on the window by the first "accessibility" rule that yields an amount: the
     * window's first text is the note, the time is now.
     */
    public static ParsedPayment extractPaymentInfo(AccessibilityNodeInfo root, String packageName) {
        List<String> texts = NodeFinder.getInstance().collectTexts(root);
        String text = TextUtils.join("\n", texts);
        for (PaymentRuleSpec spec : accessibilityRules(packageName)) {
            String amount = findAmount(text, spec);
            if (amount != null) {
                // A non-null amount is a non-empty piece of text, so texts is never empty here and
                // get(0) does not throw.
                return new ParsedPayment(amount, System.currentTimeMillis(), texts.get(0), paymentType(text, spec));
            }
        }
        return null;
    }

    /** The payment in the notification's text; the title is the note, the time its post time. */
    public static ParsedPayment extractFromNotification(NotificationPayload payload, PaymentRuleSpec spec) {
        String amount = findAmount(payload.text, spec);
        if (amount == null) {
            return null;
        }
        return new ParsedPayment(amount, payload.notification.when, payload.title, paymentType(payload.text, spec));
    }

    /** Group successMoneyGroup of successPattern, or moneyGroup of moneyPattern when one is set. */
    private static String findAmount(String text, PaymentRuleSpec spec) {
        try {
            Matcher success = Pattern.compile(spec.successPattern).matcher(text);
            if (!success.find()) {
                return null;
            }
            String amount;
            if (spec.moneyPattern.isEmpty()) {
                // With no moneyPattern the amount comes from the success match itself. For
                // example, the pattern paid (\d+\.\d{2}) on "paid 12.50" gives group 1, which is
                // 12.50.
                amount = success.group(spec.successMoneyGroup);
            } else {
                // The money pattern searches the whole text from its start, not from where the
                // success match ended.
                Matcher money = Pattern.compile(spec.moneyPattern).matcher(text);
                amount = money.find() ? money.group(spec.moneyGroup) : null;
            }
            // A group that took no part returns null, and an empty group is treated the same way.
            // Trimming comes after that check, so a group of only spaces gives "" and not null.
            return TextUtils.isEmpty(amount) ? null : amount.trim();
        } catch (RuntimeException e) {
            Log.w(TAG, "无效的规则: " + spec.successPattern + " / " + spec.moneyPattern + ": " + e.getMessage());
            return null;
        }
    }

    /** 0 (income) when an income keyword is in the text, otherwise 1 (expense). */
    private static int paymentType(String text, PaymentRuleSpec spec) {
        // Keywords match as plain, case-sensitive substrings anywhere in the text. An empty
        // keyword list always gives 1.
        for (String keyword : spec.incomeKeywords) {
            if (text.contains(keyword)) {
                return 0;
            }
        }
        return 1;
    }

    private static List<PaymentRuleSpec> accessibilityRules(String packageName) {
        List<PaymentRuleSpec> specs = new ArrayList<>();
        JSONObject config = ArConfig.config;
        JSONArray rules = config != null ? config.optJSONArray(packageName) : null;
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            // A rule with a missing type reads as "", so it is skipped like a notification rule.
            if (rule == null || !"accessibility".equals(rule.optString("type"))) {
                continue;
            }
            PaymentRuleSpec spec = new PaymentRuleSpec();
            // An empty successPattern compiles and is found in any text, so such a rule always
            // passes findAmount's first check.
            spec.successPattern = rule.optString("successPattern", "");
            spec.successMoneyGroup = rule.optInt("successMoneyGroup", 1);
            spec.moneyPattern = rule.optString("moneyPattern", "");
            spec.moneyGroup = rule.optInt("moneyGroup", 1);
            spec.incomeKeywords = strings(rule.optJSONArray("typeIncomeContains"));
            specs.add(spec);
        }
        return specs;
    }

    /** The array's string elements; other elements are left out, as the rules' readers do. */
    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.opt(i) instanceof String) {
                list.add((String) array.opt(i));
            }
        }
        return list;
    }
}
