/*
 * Test that starts MainActivity under Robolectric and prints whether exact alarms can be
 * scheduled; it asserts nothing, so it passes whatever the answer.
 */
package com.evralix.guanxu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric, through the Flutter stand-in, then asks it as the Dart
 * side whether exact alarms may be scheduled: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // try-with-resources closes the activity controller when the block ends.
        try (ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup()) {
            Reply reply = Reply.call(Reply.messengerOf(app.get()), MainActivity.NOTIFICATION_CHANNEL, "canScheduleExactAlarms", null);
            // Prints null when the handler gave no success answer.
            System.out.println("app.notification canScheduleExactAlarms -> " + reply.value);
        }
    }
}
