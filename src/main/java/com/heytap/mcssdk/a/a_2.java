package com.heytap.mcssdk.a;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.heytap.mcssdk.R;
import com.heytap.mcssdk.utils.e_2;
import com.heytap.mcssdk.utils.f_2;

public class a_2
{
    public static final String a = "Heytap PUSH";

    private static final String b = "System Default Channel";
    private static final int c = 3;

    public void a(final Context context) {

        // NotificationChannel exists only from API 26, so older devices have nothing to create.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        f_2.a(new Runnable() {
            @Override
            public void run() {
                // Skip when the default channel has already been created
                if (e_2.c().a()) {
                    return;
                }
                String channelLabel = context.getString(R.string.system_default_channel);
                // Falls back to the fixed English label when the resource resolves to an empty
                // string.
                if (TextUtils.isEmpty(channelLabel)) {
                    channelLabel = "System Default Channel";
                }
                boolean success = a_2.this.a(
                        context,
                        "Heytap PUSH",
                        channelLabel,
                        3);
                e_2.c().a(success);
            }
        });
    }

    @TargetApi(26)
    private boolean a(Context context, String channelID, String channelLabel, int importance) {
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
        notificationManager.createNotificationChannel(notificationChannel);
        return true;
    }
}
