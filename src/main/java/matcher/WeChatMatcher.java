/*
 * Both methods return constants and the constructor keeps nothing, so instances are
 * interchangeable. The package string is the key for this app's rules in ArConfig.config.
 */
package matcher;

import node.NodeFinder;

/**
 * The 微信 app, com.tencent.mm. Its pages are read through PaymentRuleParser's rules; the node
 * finder is taken for the matchers' common constructor only.
 */
public final class WeChatMatcher implements PaymentAppMatcher {

    public WeChatMatcher(NodeFinder nodeFinder) {
    }

    @Override
    public String packageName() {
        return "com.tencent.mm";
    }

    @Override
    public String appName() {
        return "微信";
    }
}
