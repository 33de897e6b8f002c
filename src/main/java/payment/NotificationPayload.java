/*
 * An immutable holder of one notification's package, its Notification object and three text
 * fields. All fields are set once in the constructor, and the class has no logic.
 */
package payment;

import android.app.Notification;

/**
 * A posted notification's text, with missing extras already replaced by empty strings.
 */
public final class NotificationPayload {
    public final String packageName;
    public final Notification notification;
    public final String title;
    public final String text;
    public final String bigText;

    public NotificationPayload(String packageName, Notification notification, String title, String text, String bigText) {
        this.packageName = packageName;
        this.notification = notification;
        this.title = title;
        this.text = text;
        this.bigText = bigText;
    }
}
