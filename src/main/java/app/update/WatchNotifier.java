/*
 * Posts one notification per synced watch reading; tapping it brings MainActivity forward. It
 * checks the notification service, the runtime permission on Android 13 and later, and the channel
 * on Android 8 and later before it builds anything. Every path that posts nothing returns false,
 * including a SecurityException thrown by notify.
 */
package app.update;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.evralix.guanxu.MainActivity;

import java.util.Objects;

/** Tells the user that a reading from the watch reached the phone. */
public final class WatchNotifier {
    public static final String CHANNEL_ID = "watch_liuyao_sync";

    /**
     * The record id picks the notification id, so each synced reading keeps its own notification.
     * Returns false when nothing was posted.
     */
    public static boolean showSyncNotification(Context context, String recordId, String guaName) {
        // No notification service means nothing can be posted.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // From Android 13, posting needs the POST_NOTIFICATIONS runtime grant; without it the
        // method returns before it builds anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a second one, so calling this on
            // every post is harmless.
            manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "手表摇卦同步", NotificationManager.IMPORTANCE_DEFAULT)
            );
            builder = NotificationFactory.createBuilder(context, CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(context);
        }
        // Objects.hashCode gives 0 for a null id, so all readings without an id share one
        // notification.
        int notificationId = Objects.hashCode(recordId);
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
        Intent intent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, so each record gets its own
        // PendingIntent; FLAG_IMMUTABLE is needed because Android 12 requires every PendingIntent
        // to declare its mutability.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // An empty or null name shows a fixed prompt, otherwise the name follows a prefix;
        // auto-cancel removes the notification once it is tapped.
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("手表摇卦已同步")
            .setContentText(guaName == null || guaName.isEmpty() ? "点击查看卦象" : "卦象：" + guaName)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);
        // Catches the case where the permission is revoked between the check above and this call.
        try {
            //noinspection MissingPermission
            manager.notify(notificationId, builder.build());
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }
}
