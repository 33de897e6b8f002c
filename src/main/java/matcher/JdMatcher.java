/*
 * Both methods return constants and the constructor keeps nothing, so instances are
 * interchangeable. The package string is also the key for this app's rules in ArConfig.config.
 */
package matcher;

import node.NodeFinder;

/**
 * The 京东 app, com.jingdong.app.mall. Its pages are read through PaymentRuleParser's rules; the node
 * finder is taken for the matchers' common constructor only.
 */
public final class JdMatcher implements PaymentAppMatcher {

    public JdMatcher(NodeFinder nodeFinder) {
    }

    @Override
    public String packageName() {
        return "com.jingdong.app.mall";
    }

    @Override
    public String appName() {
        return "京东";
    }
}
