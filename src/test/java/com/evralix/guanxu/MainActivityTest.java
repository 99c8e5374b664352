/*
 * Robolectric tests that drive MainActivity's method channels as the Dart side would. They check
 * that setup registers the watch, notification and update channels, and that destroy unregisters
 * the watch channel. They also check the exact-alarm answers, the settings intent, and that
 * unknown methods get notImplemented.
 */
package com.evralix.guanxu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import app.update.WatchSyncBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersTheThreeChannelsAndCleanUpUnregistersTheWatchChannel() {
        // setup runs the activity through create, start and resume, which is when the channels get
        // registered.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger messenger = Reply.messengerOf(app.get());

        // Each Reply is read right after call returns, so these checks rely on the handlers
        // answering synchronously.
        assertTrue(Reply.call(messenger, WatchSyncBridge.CHANNEL_NAME, "getPendingWatchLiuYaoReadings", null).value instanceof List);
        assertEquals(true, Reply.call(messenger, MainActivity.NOTIFICATION_CHANNEL, "openExactAlarmSettings", null).value);
        // startDownload with no arguments has no URL, so it answers with the INVALID_UPDATE_URL
        // error.
        assertEquals("INVALID_UPDATE_URL", Reply.call(messenger, MainActivity.UPDATE_CHANNEL, "startDownload", null).errorCode);

        app.destroy();
        // After destroy no handler answers on the watch channel, and an unanswered call is
        // reported as notImplemented.
        assertTrue(Reply.call(messenger, WatchSyncBridge.CHANNEL_NAME, "getPendingWatchLiuYaoReadings", null).notImplemented);
    }

    @Test
    public void notificationChannelAnswersExactAlarmsAndOpensTheirSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = Reply.messengerOf(activity);

        // The shadow flag is global to the test, so both answers come from the same handler, read
        // after each toggle.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, Reply.call(messenger, MainActivity.NOTIFICATION_CHANNEL, "canScheduleExactAlarms", null).value);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(false, Reply.call(messenger, MainActivity.NOTIFICATION_CHANNEL, "canScheduleExactAlarms", null).value);

        Reply.call(messenger, MainActivity.NOTIFICATION_CHANNEL, "openExactAlarmSettings", null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent carries the exact-alarm action and a package URI for this app.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:com.evralix.guanxu", settings.getDataString());

        // A method the notification channel does not know is answered with notImplemented.
        assertTrue(Reply.call(messenger, MainActivity.NOTIFICATION_CHANNEL, "cancelAll", null).notImplemented);
    }
}
