/*
 * Tests the watch-to-phone sync path under Robolectric. Hand-built DataEvent buffers go to
 * WatchLiuYaoDataLayerService.onDataChanged, which stores the readings it accepts in
 * WatchReadingQueue. The service then forwards them on the WatchSyncBridge channel to a
 * MainActivity, whose stub messenger plays the Dart side. The tests then call the channel's
 * methods the way Dart would: fetch pending readings, acknowledge one, and show the sync
 * notification. They check the queue, the recorded calls and the log output. Each test first
 * clears the bridge's static registration, so it starts with no channel left over from an earlier
 * test.
 */
package com.evralix.guanxu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.update.WatchReadingQueue;
import app.update.WatchSyncBridge;

@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest {
    /**
     * Taken from the bridge, so the tests always use the same channel name as the code under test.
     */
    private static final String CHANNEL = WatchSyncBridge.CHANNEL_NAME;

    private Application context;
    /**
     * Built fresh for each test; create() has already run the service's onCreate.
     */
    private WatchLiuYaoDataLayerService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Called before the activity exists, so no messenger from a previous test is held
        // statically. The test of readings that arrive without a channel depends on this.
        WatchSyncBridge.unregister();
        // Granted here so the notification test can post; that test revokes it itself to check the
        // refused case.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(WatchLiuYaoDataLayerService.class).create().get();
    }

    @Test
    public void validChangedReadingsAreQueuedAndSentToFlutterAndTheBufferIsReleased() {
        // The activity is set up before any data arrives, so the bridge already has a channel when
        // the readings are accepted.
        BinaryMessenger messenger = Reply.messengerOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        DataMap changed = reading("r2", "watch", 9, 8, 7, 6, 9, 8);
        changed.putInt("changed_number", 2);
        // Only r1 and r2 pass. The event at path r3 carries id r4, so path and id disagree. r5
        // comes from "phone", not "watch". r6 has five line values, not six. r7 has a 10, outside
        // the 6 to 9 used by the valid readings. r8 is a deletion, and r9 lies outside
        // PATH_PREFIX. That gives 2 pending.
        DataEventBuffer buffer = buffer(
            changedAt("r1", reading("r1", "watch", 6, 7, 8, 9, 6, 7)),
            changedAt("r2", changed),
            changedAt("r3", reading("r4", "watch", 6, 7, 8, 9, 6, 7)),
            changedAt("r5", reading("r5", "phone", 6, 7, 8, 9, 6, 7)),
            changedAt("r6", reading("r6", "watch", 6, 7, 8, 9, 6)),
            changedAt("r7", reading("r7", "watch", 6, 7, 8, 9, 6, 10)),
            event(DataEvent.TYPE_DELETED, WatchSyncBridge.PATH_PREFIX + "r8", reading("r8", "watch", 6, 7, 8, 9, 6, 7)),
            event(DataEvent.TYPE_CHANGED, "/liuyao/other/r9", reading("r9", "watch", 6, 7, 8, 9, 6, 7)));

        service.onDataChanged(buffer);
        // The service must close the buffer itself, even though most of its events are rejected.
        assertTrue(buffer.isClosed());
        assertEquals(2, WatchReadingQueue.getPending(context).size());

        // The readings reach the channel only when the main looper runs. So the queue is checked
        // before this line and the sent calls after it.
        shadowOf(Looper.getMainLooper()).idle();
        List<MethodCall> sent = messenger.received(CHANNEL);
        assertEquals(2, sent.size());
        assertEquals("receiveWatchLiuYaoReading", sent.get(0).method);
        assertEquals("r1", sent.get(0).argument("id"));
        // A reading without changed_number must omit the key entirely rather than send it as null.
        assertFalse(((Map<?, ?>) sent.get(0).arguments).containsKey("changed_number"));
        assertEquals("r2", sent.get(1).argument("id"));
        assertEquals((Integer) 2, sent.get(1).argument("changed_number"));
    }

    @Test
    public void pendingReadingsIncludeThoseThatArrivedWithoutAChannel() {
        // This reading arrives while no activity is registered, so it can only be queued.
        service.onDataChanged(buffer(changedAt("r1", reading("r1", "watch", 6, 7, 8, 9, 6, 7))));
        shadowOf(Looper.getMainLooper()).idle();
        BinaryMessenger messenger = Reply.messengerOf(Robolectric.buildActivity(MainActivity.class).setup().get());

        List<?> pending = (List<?>) Reply.call(messenger, CHANNEL, "getPendingWatchLiuYaoReadings", null).value;
        assertEquals(1, pending.size());
        Map<?, ?> reading = (Map<?, ?>) pending.get(0);
        assertEquals("r1", reading.get("id"));
        // The DataMap's integer and string arrays come back as plain lists, and primary_number as
        // an int.
        assertEquals(Arrays.asList(6, 7, 8, 9, 6, 7), reading.get("line_values"));
        assertEquals(Collections.nCopies(6, "爻"), reading.get("line_titles"));
        assertEquals(1, reading.get("primary_number"));
        // Readings queued before the channel existed are not pushed when it appears; Dart has to
        // ask for them.
        assertTrue(messenger.received(CHANNEL).isEmpty());
    }

    @Test
    public void ackRemovesOnlyAKnownReadingAndAsksTheDataLayerToDeleteIt() throws InterruptedException {
        service.onDataChanged(buffer(
            changedAt("r1", reading("r1", "watch", 6, 7, 8, 9, 6, 7)),
            changedAt("r2", reading("r2", "watch", 6, 7, 8, 9, 6, 7))));
        BinaryMessenger messenger = Reply.messengerOf(Robolectric.buildActivity(MainActivity.class).setup().get());

        // All three acks answer true, whether or not the id was in the queue, so Dart cannot tell
        // them apart from the reply.
        for (String id : new String[] {"", "unknown", "r1"}) {
            assertEquals(true, Reply.call(messenger, CHANNEL, "ackWatchLiuYaoReading", arguments("id", id)).value);
        }
        List<Map<String, Object>> pending = WatchReadingQueue.getPending(context);
        assertEquals(1, pending.size());
        assertEquals("r2", pending.get(0).get("id"));

        // The empty and unknown ids leave a log line instead of an error reply.
        assertTrue(logged("Failed to remove acknowledged watch reading from local queue"));
        // Play services is absent: the delete fails on its own thread, then its listener runs on
        // the main looper.
        for (int i = 0; i < 50 && !logged("Failed to delete acknowledged watch DataItem"); i++) {
            // Gives the Play services thread time to fail; idling the looper then runs the failure
            // listener it posted.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Up to 50 rounds of 100 ms, so the wait ends after about five seconds.
        assertTrue(logged("Failed to delete acknowledged watch DataItem"));
    }

    @Test
    public void syncNotificationIsPostedOnlyWithThePermission() {
        BinaryMessenger messenger = Reply.messengerOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        Map<String, Object> arguments = arguments("record_id", "r1");
        arguments.put("gua_name", "乾为天");

        assertEquals(true, Reply.call(messenger, CHANNEL, "showWatchLiuYaoSyncNotification", arguments).value);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted, from the call above while the permission is still
        // granted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("乾为天"));
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Once the permission is revoked, the same call answers false.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(false, Reply.call(messenger, CHANNEL, "showWatchLiuYaoSyncNotification", arguments).value);
    }

    @Test
    public void theQueueKeepsOneReadingPerIdAndRemovesItOnce() {
        // A map holding only an id is enough for the queue, which keys its readings by id.
        Map<String, Object> reading = arguments("id", "r1");
        assertTrue(WatchReadingQueue.enqueue(context, reading));
        assertFalse(WatchReadingQueue.enqueue(context, reading));
        assertTrue(WatchReadingQueue.remove(context, "r1"));
        assertFalse(WatchReadingQueue.remove(context, "r1"));
    }

    /**
     * A mutable HashMap, so callers can add more keys, as the notification test does.
     */
    private static Map<String, Object> arguments(String key, Object value) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put(key, value);
        return arguments;
    }

    private static boolean logged(String message) {
        // Only exact message text under the bridge's TAG counts as a match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(WatchSyncBridge.TAG)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Line values are varargs so a test can pass too few or out-of-range values. Every other field
     * is the same valid content for all readings.
     */
    private static DataMap reading(String id, String source, Integer... values) {
        DataMap data = new DataMap();
        data.putString("id", id);
        data.putString("source", source);
        data.putIntegerArrayList("line_values", new ArrayList<>(Arrays.asList(values)));
        data.putStringArrayList("line_titles", new ArrayList<>(Collections.nCopies(6, "爻")));
        data.putIntegerArrayList("changing_lines", new ArrayList<>(Collections.singletonList(1)));
        data.putInt("primary_number", 1);
        return data;
    }

    private static DataEvent changedAt(String id, DataMap data) {
        // The path repeats the id; a test that needs them to differ passes another id here.
        return event(DataEvent.TYPE_CHANGED, WatchSyncBridge.PATH_PREFIX + id, data);
    }

    /** A DataEvent as Play services hands it over, its item holding the DataMap's bytes. */
    private static DataEvent event(int type, String path, DataMap data) {
        DataItem item = new DataItem() {
            public Uri getUri() {
                return Uri.parse("wear://watch" + path);
            }

            public byte[] getData() {
                // Serialized again on every call, so the service reads exactly what the DataMap
                // held.
                return data.toByteArray();
            }

            public Map<String, DataItemAsset> getAssets() {
                return Collections.emptyMap();
            }

            public DataItem setData(byte[] bytes) {
                // The item is read-only; any attempt by the service to write to it fails the test.
                throw new UnsupportedOperationException();
            }

            // Already immutable, so freezing returns the same object.
            public DataItem freeze() {
                return this;
            }

            public boolean isDataValid() {
                return true;
            }
        };
        return new DataEvent() {
            public int getType() {
                return type;
            }

            public DataItem getDataItem() {
                return item;
            }

            public DataEvent freeze() {
                return this;
            }

            public boolean isDataValid() {
                return true;
            }
        };
    }

    private static DataEventBuffer buffer(DataEvent... events) {
        // Only iterator is replaced, so close and isClosed still act on the empty holder. The
        // events are reachable only by iterating, because the holder has zero rows.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return Arrays.asList(events).iterator();
            }
        };
    }
}
