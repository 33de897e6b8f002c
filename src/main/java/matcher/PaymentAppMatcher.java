/*
 * The three implementations shown return constant strings and keep no state.
 */
package matcher;

/**
 * A supported payment app: its package and the name shown to the user.
 */
public interface PaymentAppMatcher {
    String packageName();

    String appName();
}
