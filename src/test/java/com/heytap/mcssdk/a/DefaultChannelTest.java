package com.heytap.mcssdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.heytap.mcssdk.utils.f_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DefaultChannelTest {

    @Test
    public void theDefaultChannelIsCreatedOnceWithItsLabel() throws InterruptedException {
        Application context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        new a_2().a(context);
        awaitBackgroundWork();
        NotificationChannel channel = manager.getNotificationChannel(a_2.a);
        assertEquals("系统默认通道", channel.getName().toString());
        assertEquals(3, channel.getImportance());

        manager.deleteNotificationChannel(a_2.a);
        new a_2().a(context);
        awaitBackgroundWork();
        assertNull(manager.getNotificationChannel(a_2.a));
    }

    /** The push SDK's background thread runs its work in order, so this follows the calls above. */
    private static void awaitBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        f_2.a(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
