/*
 * Creates one notification channel with a fixed id, a label from resources and default importance,
 * on Android 8 and later only. The work runs in a Runnable given to BackgroundExecutor: it checks
 * the ChannelState singleton, resolves the label, calls createChannel and stores that call's
 * boolean result back into ChannelState. The label falls back to a fixed English text when the
 * resource is empty.
 */
package com.heytap.mcssdk.a;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.heytap.mcssdk.R;
import com.heytap.mcssdk.utils.BackgroundExecutor;
import com.heytap.mcssdk.utils.ChannelState;

public class DefaultChannelCreator
{
    /**
     * Public so other code can post to the same channel id that is created here.
     */
    public static final String CHANNEL_ID = "Heytap PUSH";

    private static final String DEFAULT_CHANNEL_LABEL = "System Default Channel";
    /**
     * IMPORTANCE_DEFAULT sounds but does not peek; it only applies when the channel is first
     * created.
     */
    private static final int CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_DEFAULT;

    public void createDefaultChannel(final Context context) {

        // NotificationChannel exists only from API 26, so older devices have nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The check, the label lookup and the creation all happen when the Runnable runs, not when
        // createDefaultChannel is called.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Skip when the default channel has already been created
                if (ChannelState.getInstance().isChannelCreated()) {
                    return;
                }
                String channelLabel = context.getString(R.string.system_default_channel);
                // Falls back to the fixed English label when the resource resolves to an empty
                // string.
                if (TextUtils.isEmpty(channelLabel)) {
                    channelLabel = DEFAULT_CHANNEL_LABEL;
                }
                boolean success = createChannel(
                        context,
                        CHANNEL_ID,
                        channelLabel,
                        CHANNEL_IMPORTANCE);
                // The result of createChannel is what is stored in the same singleton that the
                // check at the start of run reads.
                ChannelState.getInstance().setChannelCreated(success);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.O)
    private boolean createChannel(Context context, String channelID, String channelLabel, int importance) {
        if (context == null) {
            return false;
        }
        // A null context or service returns false, so the stored result is a failure rather than a
        // success.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return false;
        }
        // Creating a channel whose ID already exists does not add a second channel.
        NotificationChannel notificationChannel = new NotificationChannel(channelID, channelLabel, importance);
        // Android keeps a channel's importance as first created, so a later call with another
        // importance leaves it unchanged.
        notificationManager.createNotificationChannel(notificationChannel);
        return true;
    }
}
