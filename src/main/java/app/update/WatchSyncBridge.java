/*
 * Bridges readings received from a watch to Flutter through a MethodChannel, backed by a local
 * WatchReadingQueue. dispatchReading queues each payload and, if queuing succeeds, pushes it to
 * Flutter on the main thread. Readings that arrive while no channel is registered stay queued and
 * can be fetched through getPendingWatchLiuYaoReadings. When Flutter acknowledges a reading by id,
 * it is removed from the queue and its Wearable DataItem is deleted. The static volatile channel
 * and appContext are shared across threads; register sets both and unregister detaches the
 * handler.
 */
package app.update;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.Wearable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import androidx.annotation.NonNull;

public final class WatchSyncBridge {
    public static final String CHANNEL_NAME = "com.yuansign.watch_liuyao_sync";
    public static final String PATH_PREFIX = "/liuyao/readings/";
    public static final String TAG = "WatchLiuYaoBridge";
    public static volatile MethodChannel channel;
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    public static volatile Context appContext;

    /**
     * The handler reads appContext once into a local variable, so each call uses one consistent
     * context. The channel field is published only after its handler is set.
     */
    public static void register(@NonNull Context context, @NonNull BinaryMessenger messenger) {
        appContext = context.getApplicationContext();
        MethodChannel newChannel = new MethodChannel(messenger, CHANNEL_NAME);
        newChannel.setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
            Context runtimeContext = appContext;
            if (runtimeContext == null) {
                result.error("unavailable", "Android context unavailable", null);
                return;
            }
            switch (call.method) {
                case "getPendingWatchLiuYaoReadings":
                    result.success(WatchReadingQueue.getPending(runtimeContext));
                    break;
                // Reports true whether or not the id was valid and its reading was removed.
                case "ackWatchLiuYaoReading":
                    ackReading(runtimeContext, call.argument("id"));
                    result.success(true);
                    break;
                case "showWatchLiuYaoSyncNotification":
                    result.success(
                        WatchNotifier.showSyncNotification(
                            runtimeContext,
                            call.argument("record_id"),
                            call.argument("gua_name")
                        )
                    );
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
        channel = newChannel;
    }

    /**
     * Copies the field to a local first, so a concurrent register cannot make it null between the
     * check and the call.
     */
    public static void unregister() {
        MethodChannel current = channel;
        if (current != null) {
            current.setMethodCallHandler(null);
        }
        channel = null;
    }

    /**
     * Updates appContext so that later handler calls have a context even if register has not run.
     * A payload that WatchReadingQueue does not accept is never sent to Flutter.
     */
    public static void dispatchReading(@NonNull Context context, @NonNull Map<String, Object> payload) {
        Context runtimeContext = context.getApplicationContext();
        appContext = runtimeContext;
        if (!WatchReadingQueue.enqueue(runtimeContext, payload)) {
            return;
        }
        // invokeMethod must run on the platform's main thread, so the send is posted to the main
        // looper.
        MAIN_HANDLER.post(() -> sendToFlutter(payload));
    }

    /**
     * With no channel registered the call is skipped, and the reading remains in the queue for a
     * later pending fetch.
     */
    public static void sendToFlutter(Map<String, Object> payload) {
        MethodChannel current = channel;
        if (current != null) {
            current.invokeMethod("receiveWatchLiuYaoReading", payload);
        }
    }

    /**
     * Blank ids are ignored. The watch DataItem is deleted only after local removal succeeds, so a
     * failed removal leaves both copies in place.
     */
    public static void ackReading(Context context, String id) {
        if (id == null || id.trim().isEmpty()) {
            return;
        }
        if (!WatchReadingQueue.remove(context, id)) {
            Log.w(TAG, "Failed to remove acknowledged watch reading from local queue");
            return;
        }
        // Uri.encode escapes the id, so "a b" becomes wear:/liuyao/readings/a%20b. FILTER_LITERAL
        // deletes only that exact path, not everything under the prefix. Deletion is asynchronous
        // and a failure is only logged.
        Uri uri = Uri.parse("wear:" + PATH_PREFIX + Uri.encode(id));
        Wearable.getDataClient(context)
            .deleteDataItems(uri, DataClient.FILTER_LITERAL)
            .addOnFailureListener(error ->
                Log.w(TAG, "Failed to delete acknowledged watch DataItem", error)
            );
    }
}
