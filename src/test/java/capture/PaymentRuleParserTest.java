package capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.accessibility.AccessibilityNodeInfo;

import app.payment.PaymentRuleParser;

import config.ArConfig;
import config.ArConfigLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payment.NotificationPayload;
import payment.ParsedPayment;
import payment.PaymentRuleSpec;

/** The recognition rules: storage (J7), notification extraction and screen matching. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRuleParserTest {
    private static final String WECHAT = "com.tencent.mm";
    private static final String ALIPAY = "com.eg.android.AlipayGphone";

    @Before
    public void setUp() {
        ArConfig.config = null;
    }

    @Test
    public void rulesAreSavedReloadedAndBadOnesRefused() throws Exception {
        assertTrue(PaymentRuleParser.updateArConfig(config(WECHAT, List.of(Map.of("type", "notification",
                "successPattern", "付款", "typePayContains", List.of("付款", 3))))));
        ArConfig.config = null;
        ArConfigLoader.initialize();
        JSONArray rules = PaymentRuleParser.getRulesForApp(WECHAT);
        // The listener reads keyword lists as java.util.List and keeps only strings.
        assertEquals(List.of("付款"), rules.getJSONObject(0).get("typePayContains"));
        assertNull(PaymentRuleParser.getRulesForApp(ALIPAY));
        assertFalse(PaymentRuleParser.updateArConfig(config(WECHAT, "付款")));
        assertFalse(PaymentRuleParser.updateArConfig(config(WECHAT, List.of("付款"))));
        assertEquals("付款", PaymentRuleParser.getRulesForApp(WECHAT).getJSONObject(0).get("successPattern"));
    }

    @Test
    public void notificationAmountComesFromTheRulesGroupOrMoneyPattern() {
        Notification notification = new Notification();
        notification.when = 1700000000000L;
        NotificationPayload payload = new NotificationPayload(WECHAT, notification, "微信支付", "二维码收款到账12.00元，累计34.00元", "");
        ParsedPayment parsed = extract(payload, "(收款|付款)到账([0-9.]+)元", 2, "", 1, "收款");
        assertEquals("12.00", parsed.amount);
        assertEquals(1700000000000L, parsed.time);
        assertEquals("微信支付", parsed.note);
        assertEquals(0, parsed.type);
        parsed = extract(payload, "到账", 1, "累计([0-9.]+)元", 1, "退款");
        assertEquals("34.00", parsed.amount);
        assertEquals(1, parsed.type);
        // No success text, no money text, a group the pattern lacks, a pattern that does not compile.
        assertNull(extract(payload, "退款", 1, "", 1));
        assertNull(extract(payload, "到账", 1, "余额([0-9.]+)", 1));
        assertNull(extract(payload, "到账([0-9.]+)", 2, "", 1));
        assertNull(extract(payload, "到账([0-9.]+", 1, "", 1));
    }

    @Test
    public void screenRulesReadTheWholeNodeTreeAndSkipBadPatterns() throws Exception {
        PaymentRuleParser.updateArConfig(config(ALIPAY, List.of(
                Map.of("type", "notification", "successPattern", "交易成功"),
                Map.of("type", "accessibility", "successPattern", "付款成功(", "moneyPattern", "([0-9.]+)"),
                Map.of("type", "accessibility", "successPattern", "付款成功", "moneyPattern", "([0-9]+\\.[0-9]{2})"))));
        AccessibilityNodeInfo root = node("付款成功", null);
        AccessibilityNodeInfo amount = node(null, "25.00");
        shadowOf(root).addChild(amount);
        shadowOf(amount).addChild(node("收款方 便利店", null));
        assertTrue(PaymentRuleParser.matchAppRules(root, ALIPAY));
        ParsedPayment parsed = PaymentRuleParser.extractPaymentInfo(root, ALIPAY);
        assertEquals("25.00", parsed.amount);
        assertEquals("付款成功", parsed.note);
        assertEquals(1, parsed.type);
        assertFalse(PaymentRuleParser.matchAppRules(root, WECHAT));
        assertFalse(PaymentRuleParser.matchAppRules(node("交易成功 25.00", null), ALIPAY));
        assertNull(PaymentRuleParser.extractPaymentInfo(node("交易成功 25.00", null), ALIPAY));
    }

    private static Map<String, Object> config(String pkg, Object rules) {
        Map<String, Object> config = new HashMap<>();
        config.put(pkg, rules);
        return config;
    }

    private static ParsedPayment extract(NotificationPayload payload, String success, int successGroup,
                                         String money, int moneyGroup, String... incomeKeywords) {
        PaymentRuleSpec spec = new PaymentRuleSpec();
        spec.successPattern = success;
        spec.successMoneyGroup = successGroup;
        spec.moneyPattern = money;
        spec.moneyGroup = moneyGroup;
        spec.incomeKeywords = List.of(incomeKeywords);
        return PaymentRuleParser.extractFromNotification(payload, spec);
    }

    private static AccessibilityNodeInfo node(String text, String description) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setContentDescription(description);
        return node;
    }
}
