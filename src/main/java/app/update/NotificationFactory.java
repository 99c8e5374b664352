/*
 * Wraps the platform Notification.Builder constructor that takes a channel id, which exists only
 * from API 26 on.
 */
package app.update;

import android.app.Notification;
import android.content.Context;

/** Creates platform notification builders. */
public final class NotificationFactory {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
