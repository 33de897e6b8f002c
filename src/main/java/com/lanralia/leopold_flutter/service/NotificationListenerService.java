/*
 * Listens for status-bar notifications and turns payment notifications from three apps into
 * records sent to FloatingWindowService. Each notification must pass several gates in order: at
 * least one app must be in notification mode in SettingsHolder, MainActivity must not have paused
 * auto-recording, and the posting package must be one of the three apps with its own mode set to
 * notification. The title, text and big text are wrapped in a NotificationPayload, which then goes
 * through two passes over the app's rules from PaymentRuleParser. The first is a success-pattern
 * check; the second extracts a ParsedPayment whose fields become Intent extras.
 */
package com.lanralia.leopold_flutter.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.lanralia.leopold_flutter.MainActivity;

import config.ArConfig;

import payment.PaymentRuleSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import payment.NotificationPayload;
import payment.ParsedPayment;

import app.payment.PaymentRuleParser;

import settings.SettingsHolder;

/**
 * Runs as a system-bound notification listener; its only shared state is read from SettingsHolder,
 * MainActivity.autoRecordPaused and ArConfig.config on every posted notification.
 */
public final class NotificationListenerService extends android.service.notification.NotificationListenerService {
    public final String logTag = "NotificationListenerService";

    public NotificationListenerService() {
        Pattern.compile("");
        Pattern.compile("");
        Pattern.compile("");
        Pattern.compile("");
        Pattern.compile("");
        Pattern.compile("");
    }

    /**
     * Delegating to the superclass is what hands the system the listener binder, so notifications
     * stop arriving if the super call is dropped.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(this.logTag, "通知监听服务已绑定");
        return super.onBind(intent);
    }

    /**
     * Fills SettingsHolder only when nothing has marked it initialized, so modes already set
     * elsewhere survive a service restart.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(this.logTag, "通知监听服务已创建");

        // 内核设置工具类：未初始化时所有应用使用默认的 accessibility 模式
        if (!SettingsHolder.initialized) {
            SettingsHolder.wechatMode = "accessibility";
            SettingsHolder.alipayMode = "accessibility";
            SettingsHolder.jdMode = "accessibility";
            Log.d("KernelSettingsUtil", "内核设置工具类初始化完成 - 使用默认值 - 微信: accessibility, 支付宝: accessibility, 京东: accessibility");
            // Setting the flag after the defaults keeps later onCreate calls from resetting modes
            // back to accessibility.
            SettingsHolder.initialized = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(this.logTag, "通知监听服务已销毁");
    }

    /**
     * Every early return just logs and drops the notification; nothing is queued or retried.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        boolean matched;

        super.onNotificationPosted(sbn);
        // A cheap global gate: if no app uses notification mode, every notification is dropped
        // before the package is even inspected.
        if (!SettingsHolder.wechatMode.equals("notification") && !SettingsHolder.alipayMode.equals("notification") && !SettingsHolder.jdMode.equals("notification")) {
            Log.d(this.logTag, "通知栏读取模式未启用，跳过处理");
            return;
        }
        // The null check comes after the mode gate, so a null notification is only reported when
        // some app is in notification mode.
        if (sbn == null) {
            Log.d(this.logTag, "收到空通知");
            return;
        }
        Log.d(this.logTag, "收到通知：" + sbn.getPackageName());
        // Auto-recording pause is checked before the package switch, so a pause silences all three
        // apps at once.
        if (MainActivity.autoRecordPaused) {
            Log.d(this.logTag, "自动记录已暂停，跳过处理");
            return;
        }
        String packageName = sbn.getPackageName();
        boolean shouldProcess = false;
        if (packageName != null) {
            // The hash switch narrows the candidate quickly, and each case still confirms with
            // equals, so a different package sharing a hash falls to the unsupported branch. A
            // supported app whose own mode is not notification is dropped here even when another
            // app's mode passed the global gate.
            switch (packageName.hashCode()) {
                case -973170826:
                    if (packageName.equals("com.tencent.mm")) {
                        shouldProcess = SettingsHolder.wechatMode.equals("notification");
                        if (!shouldProcess) {
                            Log.d(this.logTag, "微信未启用通知栏读取模式，跳过处理");
                            return;
                        }
                    } else {
                        Log.d(this.logTag, "非支持的支付应用通知，跳过处理");
                        return;
                    }
                    break;
                case 1174097286:
                    if (packageName.equals("com.jingdong.app.mall")) {
                        shouldProcess = SettingsHolder.jdMode.equals("notification");
                        if (!shouldProcess) {
                            Log.d(this.logTag, "京东未启用通知栏读取模式，跳过处理");
                            return;
                        }
                    } else {
                        Log.d(this.logTag, "非支持的支付应用通知，跳过处理");
                        return;
                    }
                    break;
                case 2049668591:
                    if (packageName.equals("com.eg.android.AlipayGphone")) {
                        shouldProcess = SettingsHolder.alipayMode.equals("notification");
                        if (!shouldProcess) {
                            Log.d(this.logTag, "支付宝未启用通知栏读取模式，跳过处理");
                            return;
                        }
                    } else {
                        Log.d(this.logTag, "非支持的支付应用通知，跳过处理");
                        return;
                    }
                    break;
                default:
                    Log.d(this.logTag, "非支持的支付应用通知，跳过处理");
                    return;
            }
            // The three reads use the standard Notification extras keys for title, text and
            // expanded big text.
            Notification notification = sbn.getNotification();
            Bundle bundle = notification.extras;
            // Objects.toString with a null default keeps a missing extra as null, which the next
            // check turns into "", so later regex calls never see null.
            String title = Objects.toString(bundle.getCharSequence("android.title"), null);
            if (title == null) {
                title = "";
            }
            String extraText = Objects.toString(bundle.getCharSequence("android.text"), null);
            if (extraText == null) {
                extraText = "";
            }
            String bigText = Objects.toString(bundle.getCharSequence("android.bigText"), null);
            if (bigText == null) {
                bigText = "";
            }
            Log.d(this.logTag, "通知标题: " + title);
            Log.d(this.logTag, "通知内容: " + extraText);
            Log.d(this.logTag, "通知大文本: " + bigText);
            String packageName2 = sbn.getPackageName();
            // The same payload object is used by both passes below, so the extraction sees exactly
            // the text that was matched.
            NotificationPayload payload = new NotificationPayload(packageName2, notification, title, extraText, bigText);
            // Without a loaded config there are no rules to consult, so matched stays false and
            // the notification ends at the "not matched" log.
            JSONObject obj = ArConfig.config;
            if (obj == null) {
                matched = false;
            } else {
                matched = false;
                try {
                    String appPackage = packageName2;
                    // 规则匹配
                    JSONArray rules = PaymentRuleParser.getRulesForApp(appPackage);
                    if (rules != null) {

                        Log.d("ArConfigHandler", "匹配通知节点开始: appPackage=" + appPackage + ", rules=" + rules);

                        // 只使用第一条通知类型规则
                        boolean ruleFound = false;
                        int rulesLength = rules.length();
                        // Entries that are not JSON objects, or whose type is not notification,
                        // are skipped. Only the first remaining rule is tested, because the loop
                        // breaks after it whether or not it matched.
                        for (int i = 0; i < rulesLength; i++) {
                            JSONObject rule = rules.optJSONObject(i);
                            if (rule == null) continue;

                            // 确认是通知类型规则
                            String type = rule.optString("type", "");
                            if (!"notification".equals(type)) continue;

                            Log.d("ArConfigHandler", "匹配标签开始: appPackage=" + appPackage + ", rule=" + rule);

                            // 准备关键词列表
                            ArrayList<String> typePayContains = new ArrayList<>();
                            ArrayList<String> typeIncomeContains = new ArrayList<>();

                            String notificationType = rule.optString("notificationType");
                            if (notificationType != null) {
                                switch (notificationType) {
                                    case "TEXT":
                                    case "TITLE":
                                    case "BIGTEXT":
                                        // 通知类型目前不影响匹配所用的文本
                                        break;
                                    default:
                                        break;
                                }
                            }
                            String successPattern = rule.optString("successPattern", "");
                            // optInt falls back to 1 when the key is absent or not numeric, so
                            // group 1 is the default capture group.
                            int successMoneyGroup = rule.optInt("successMoneyGroup", 1);
                            String moneyPattern = rule.optString("moneyPattern", "");
                            int moneyGroup = rule.optInt("moneyGroup", 1);

                            // 提取关键词列表
                            if (rule.has("typePayContains")) {
                                Object typePayObj = rule.get("typePayContains");
                                if (typePayObj instanceof List) {
                                    List<?> list = (List<?>) typePayObj;
                                    for (Object item : list) {
                                        if (item instanceof String) {
                                            typePayContains.add((String) item);
                                        }
                                    }
                                }
                            }

                            if (rule.has("typeIncomeContains")) {
                                Object typeIncomeObj = rule.get("typeIncomeContains");
                                if (typeIncomeObj instanceof List) {
                                    List<?> list = (List<?>) typeIncomeObj;
                                    for (Object item : list) {
                                        if (item instanceof String) {
                                            typeIncomeContains.add((String) item);
                                        }
                                    }
                                }
                            }

                            Log.d("ArConfigHandler", "捕获通知 - 标题: " + payload.title + ", 内容: " + payload.text + ", 大文本: " + payload.bigText);

                            // 1. 检查支付成功文本
                            Pattern pattern = Pattern.compile(successPattern);
                            matched = pattern.matcher(payload.text).find();
                            if (matched) {
                                Log.d("ArConfigHandler", "匹配到支付成功模式: " + payload.text);
                            }
                            // ruleFound marks that a notification rule existed, separating "rule
                            // tried but failed" from "no notification rule" in the logs.
                            ruleFound = true;
                            break;
                        }
                        if (!ruleFound) {
                            Log.d("ArConfigHandler", "没有找到匹配规则: appPackage=" + appPackage);
                        }
                    }
                } catch (Exception e) {
                    Log.e("ArConfigHandler", "规则匹配过程中出错", e);
                    matched = false;
                }
            }
            // Reaching extraction needs a successful match; the extraction pass then works through
            // all of the app's notification rules again, not only the one that matched.
            if (matched) {
                String appPackage = payload.packageName;
                Log.d(this.logTag, "通过自适应规则匹配到通知，应用: " + appPackage);
                ParsedPayment parsed = null;
                // Config is checked again because extraction reads the rules afresh; with no
                // config, parsed stays null and the warning branch runs.
                if (ArConfig.config != null) {
                    try {
                        // 1. 获取该标签下所有有效规则
                        JSONArray rules = PaymentRuleParser.getRulesForApp(appPackage);
                        if (rules != null) {
                            int rulesLength = rules.length();
                            for (int i = 0; i < rulesLength; i++) {
                                JSONObject rule = rules.optJSONObject(i);
                                if (rule == null) continue;

                                // 只处理通知类型的规则
                                String type = rule.optString("type", "");
                                if (!"notification".equals(type)) continue;

                                // A fresh spec per rule keeps one rule's pay and income keywords
                                // from leaking into the next attempt.
                                PaymentRuleSpec spec = new PaymentRuleSpec();

                                // 准备规则信息
                                String notificationType = rule.optString("notificationType");
                                if (notificationType != null) {
                                    switch (notificationType) {
                                        case "TEXT":
                                        case "TITLE":
                                        case "BIGTEXT":
                                            // 通知类型目前不影响提取所用的文本
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                String successPattern = rule.optString("successPattern", "");
                                int successMoneyGroup = rule.optInt("successMoneyGroup", 1);
                                String moneyPattern = rule.optString("moneyPattern", "");
                                int moneyGroup = rule.optInt("moneyGroup", 1);
                                // 2. 提取成功文本和金额
                                spec.successPattern = successPattern;
                                spec.successMoneyGroup = successMoneyGroup;
                                // 4. 提取金额
                                spec.moneyPattern = moneyPattern;
                                spec.moneyGroup = moneyGroup;
                                // 5. 提取支付类型
                                if (rule.has("typePayContains")) {
                                    Object typePayObj = rule.get("typePayContains");
                                    if (typePayObj instanceof List) {
                                        List<?> list = (List<?>) typePayObj;
                                        for (Object item : list) {
                                            if (item instanceof String) {
                                                spec.payKeywords.add((String) item);
                                            }
                                        }
                                    }
                                }

                                // 6. 提取收款类型
                                if (rule.has("typeIncomeContains")) {
                                    Object typeIncomeObj = rule.get("typeIncomeContains");
                                    if (typeIncomeObj instanceof List) {
                                        List<?> list = (List<?>) typeIncomeObj;
                                        for (Object item : list) {
                                            if (item instanceof String) {
                                                spec.incomeKeywords.add((String) item);
                                            }
                                        }
                                    }
                                }
                                // 调用公共方法提取信息
                                parsed = PaymentRuleParser.extractFromNotification(payload, spec);

                                if (parsed != null) {
                                    Log.d("ArConfigHandler", "通过标题成功提取到支付信息");
                                    break; // 成功提取到信息，停止循环
                                } else {
                                    Log.d("ArConfigHandler", "通过标题未提取到支付信息");
                                }
                            }
                            if (parsed == null) {
                                Log.d("ArConfigHandler", "没有找到匹配的规则来提取支付信息");
                            }
                        }
                    } catch (Exception e) {
                        // Resetting parsed makes any extraction failure take the "nothing
                        // extracted" warning path below.
                        Log.e("ArConfigHandler", "提取支付信息出错", e);
                        parsed = null;
                    }
                }
                // The fixed fields are written first and the rule's own extras after them, so a
                // rule extra named amount, time, note or type replaces the fixed value, because
                // putExtra keeps the last value for a key.
                if (parsed != null) {
                    String processedAmount = parsed.amount;
                    try {
                        Intent serviceIntent = new Intent(this, FloatingWindowService.class);
                        Map<String, String> finalExtras = parsed.extras;

                        serviceIntent.putExtra("amount", processedAmount);
                        serviceIntent.putExtra("time", parsed.time);
                        serviceIntent.putExtra("note", parsed.note);
                        serviceIntent.putExtra("type", parsed.type);
                        // Marks the Intent as coming from this listener, not from another capture
                        // path.
                        serviceIntent.putExtra("captureServiceListener", true);

                        // 设置应用名称和第三方导入类型
                        String appName;
                        // Maps the package to a display name; a package outside the three cases
                        // gets the generic unknown-app label.
                        switch (appPackage) {
                            case "com.tencent.mm":
                                appName = "微信";
                                break;
                            case "com.eg.android.AlipayGphone":
                                appName = "支付宝";
                                break;
                            case "com.jingdong.app.mall":
                                appName = "京东";
                                break;
                            default:
                                appName = "未知应用";
                                break;
                        }
                        serviceIntent.putExtra("appName", appName);

                        // 设置第三方导入类型
                        String thirdImportType = "";
                        switch (appPackage) {
                            case "com.tencent.mm":
                                thirdImportType = "wx";
                                break;
                            case "com.eg.android.AlipayGphone":
                                thirdImportType = "alipay";
                                break;
                            case "com.jingdong.app.mall":
                                thirdImportType = "jd";
                                break;
                        }
                        serviceIntent.putExtra("thirdImportType", thirdImportType);

                        // 应用自适应提取的附加字段
                        for (Map.Entry<String, String> entry : finalExtras.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            // 避免重复添加一些通用字段
                            if (!"appName".equals(key) && !"thirdImportType".equals(key)) {
                                serviceIntent.putExtra(key, value);
                            }
                        }

                        // 发送意图到悬浮窗服务，包含解析的支付信息
                        startService(serviceIntent);
                        String appNameForLog = finalExtras.get("appName");
                        Log.d(this.logTag, "已发送支付信息到悬浮窗服务: " + parsed.note + ", 金额: " + processedAmount + ", 应用: " + (appNameForLog != null ? appNameForLog : "未知应用") + ", 第三方导入类型: " + thirdImportType);
                    } catch (Exception e) {
                        Log.e(this.logTag, "处理支付信息失败", e);
                    }
                } else {
                    // A match whose rules all returned null from extraction ends here, so a
                    // successPattern match alone never produces a record.
                    Log.w(this.logTag, "自适应规则未能提取到支付信息，返回的值为空，跳过处理");
                }
            } else {
                Log.d(this.logTag, "自适应规则未能匹配到通知");
            }
        } else {
            Log.d(this.logTag, "非支持的支付应用通知，跳过处理");
        }
    }
}
