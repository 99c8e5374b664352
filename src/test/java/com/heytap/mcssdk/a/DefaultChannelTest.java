/*
 * Checks that DefaultChannelCreator makes its notification channel once: labelled 系统默认通道, with
 * default importance. After that channel is deleted, a second creator does not make it again, so
 * the decision rests on remembered state rather than on whether the channel exists. The creation
 * runs on the push SDK's background executor, so each call is followed by a wait for that work.
 */
package com.heytap.mcssdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.heytap.mcssdk.utils.BackgroundExecutor;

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

        new DefaultChannelCreator().createDefaultChannel(context);
        awaitBackgroundWork();
        NotificationChannel channel = manager.getNotificationChannel(DefaultChannelCreator.CHANNEL_ID);
        assertEquals("系统默认通道", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());

        // Deleting the channel first means the second call would visibly recreate it if it did not
        // remember the first.
        manager.deleteNotificationChannel(DefaultChannelCreator.CHANNEL_ID);
        new DefaultChannelCreator().createDefaultChannel(context);
        awaitBackgroundWork();
        assertNull(manager.getNotificationChannel(DefaultChannelCreator.CHANNEL_ID));
    }

    /** The push SDK's background thread runs its work in order, so this follows the calls above. */
    private static void awaitBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.execute(done::countDown);
        // Five seconds bound the wait, so a stalled executor fails the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
