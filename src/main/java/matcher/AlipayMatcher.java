/*
 * Both methods return constants and the constructor keeps nothing, so any two instances behave the
 * same. The package name is the same string that keys this app's rules in ArConfig.config.
 */
package matcher;

import node.NodeFinder;

/**
 * The 支付宝 app, com.eg.android.AlipayGphone. Its pages are read through PaymentRuleParser's rules; the node
 * finder is taken for the matchers' common constructor only.
 */
public final class AlipayMatcher implements PaymentAppMatcher {

    public AlipayMatcher(NodeFinder nodeFinder) {
    }

    @Override
    public String packageName() {
        return "com.eg.android.AlipayGphone";
    }

    @Override
    public String appName() {
        return "支付宝";
    }
}
