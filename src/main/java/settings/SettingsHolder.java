/*
 * The four public static fields can be read or changed by any code, and the tests set each mode
 * directly to switch an app between the two capture paths.
 */
package settings;

/**
 * The recognition mode of each payment app: "accessibility" reads the app's screen through
 * PaymentCaptureService, "notification" reads its notifications through
 * NotificationListenerService. Held in memory only; the first component to start applies the
 * defaults once and sets initialized.
 */
public final class SettingsHolder {
    public static boolean initialized;
    public static String wechatMode = "accessibility";
    public static String alipayMode = "accessibility";
    public static String jdMode = "accessibility";
}
