/*
 * Receives changed data items from a paired watch, turns each one under PATH_PREFIX into a
 * validated reading map, and passes it to WatchSyncBridge.dispatchReading. buildReading returns
 * null for any item that fails a check, and the event loop drops that item without stopping. The
 * event buffer is released in a finally block, so it is freed even if dispatch throws.
 */
package com.evralix.guanxu;

import androidx.annotation.NonNull;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.update.WatchSyncBridge;

public final class WatchLiuYaoDataLayerService extends WearableListenerService {
    public static final String PATH_PREFIX = "/liuyao/readings/";

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEvents) {
        try {
            for (DataEvent event : dataEvents) {
                // Deletion events are skipped; only changed items carry data to read.
                if (event.getType() != DataEvent.TYPE_CHANGED) {
                    continue;
                }
                String path = event.getDataItem().getUri().getPath();
                if (path == null || !path.startsWith(PATH_PREFIX)) {
                    continue;
                }
                DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                Map<String, Object> reading = buildReading(data, path);
                if (reading != null) {
                    WatchSyncBridge.dispatchReading(this, reading);
                }
            }
        } finally {
            // Required release of the buffer; the finally block runs even when an exception leaves
            // the loop.
            dataEvents.release();
        }
    }

    public final Map<String, Object> buildReading(DataMap data, String path) {
        // The id is trimmed before the path check, so an item at "/liuyao/readings/abc" is
        // accepted only if its id is "abc" once whitespace is stripped.
        String id = data.getString("id", "").trim();
        String source = data.getString("source", "");
        ArrayList<Integer> values = data.getIntegerArrayList("line_values");
        ArrayList<String> titles = data.getStringArrayList("line_titles");
        ArrayList<Integer> changing = data.getIntegerArrayList("changing_lines");
        // changing_lines is only null-checked; its length and values are passed through
        // unvalidated.
        if (id.isEmpty()
                || !path.equals(PATH_PREFIX + id)
                || !"watch".equals(source)
                || values == null
                || values.size() != 6
                || titles == null
                || titles.size() != 6
                || changing == null
                || !areLineValuesValid(values)) {
            return null;
        }
        // LinkedHashMap keeps the keys in insertion order for the receiver.
        Map<String, Object> reading = new LinkedHashMap<>();
        reading.put("id", id);
        reading.put("source", source);
        reading.put("source_label", data.getString("source_label", "手表端摇卦"));
        reading.put("created_at", data.getString("created_at", ""));
        reading.put("line_values", values);
        reading.put("line_titles", titles);
        reading.put("changing_lines", changing);
        // getInt yields 0 when the key is absent, so a missing primary_number does not reject the
        // reading.
        reading.put("primary_number", data.getInt("primary_number"));
        reading.put("primary_name", data.getString("primary_name", ""));
        reading.put("primary_symbol", data.getString("primary_symbol", ""));
        // The three changed fields are added only when changed_number exists.
        if (data.containsKey("changed_number")) {
            reading.put("changed_number", data.getInt("changed_number"));
            reading.put("changed_name", data.getString("changed_name", ""));
            reading.put("changed_symbol", data.getString("changed_symbol", ""));
        }
        return reading;
    }

    public final boolean areLineValuesValid(ArrayList<Integer> values) {
        for (Integer value : values) {
            // Each of the six values must be between 6 and 9 inclusive; a single 5, 10 or null
            // rejects the whole reading.
            if (value == null || value < 6 || value > 9) {
                return false;
            }
        }
        return true;
    }
}
