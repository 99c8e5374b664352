/*
 * Keeps watch readings in a JSON array stored under a single key of private preferences until each
 * one is removed by id. enqueue, getPending and remove each load the whole array, change or read
 * it, and (for writes) save it back. Because they are static synchronized, they share the class
 * lock, so one call's load, change and save never interleave with another's. Saving uses commit,
 * so callers learn whether the new queue reached disk.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Watch readings waiting for Flutter's acknowledgement, kept as a JSON array in private
 * preferences so that they outlive the process. Readings are unique by their "id".
 */
public final class WatchReadingQueue {
    public static final String PREFS_NAME = "watch_liuyao_readings";
    public static final String KEY_PENDING = "pending";

    /** False when a reading with the same id is queued already or the write fails. */
    public static synchronized boolean enqueue(Context context, Map<String, Object> reading) {
        // Matching uses Objects.equals, so the id's type counts: a reading queued with the number
        // 5 is not matched by the string "5". A reading with no id matches any other stored
        // reading that has no id.
        JSONArray pending = load(context);
        if (indexOf(pending, reading.get("id")) >= 0) {
            return false;
        }
        // JSONObject wraps nested maps and lists from the reading into JSON types before it is
        // appended at the end, which keeps the arrival order.
        pending.put(new JSONObject(reading));
        return save(context, pending);
    }

    /** The queued readings in arrival order, with lists and numbers as they were queued. */
    public static synchronized List<Map<String, Object>> getPending(Context context) {
        JSONArray pending = load(context);
        List<Map<String, Object>> readings = new ArrayList<>();
        for (int i = 0; i < pending.length(); i++) {
            // Each stored object is copied into a LinkedHashMap in the key order json.keys()
            // yields. Only array values directly under a reading become Lists; deeper arrays and
            // objects stay JSON types.
            JSONObject json = pending.optJSONObject(i);
            Map<String, Object> reading = new LinkedHashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.opt(key);
                reading.put(key, value instanceof JSONArray ? toList((JSONArray) value) : value);
            }
            readings.add(reading);
        }
        return readings;
    }

    /** True only when the reading was queued and the queue without it was written. */
    public static synchronized boolean remove(Context context, String id) {
        // The id matches only when it equals the stored id's type (see enqueue); an unknown id
        // returns false without writing.
        JSONArray pending = load(context);
        int index = indexOf(pending, id);
        if (index < 0) {
            return false;
        }
        // JSONArray.remove shifts the later readings down, so the order of what remains is kept.
        pending.remove(index);
        return save(context, pending);
    }

    /** The position of the reading with this id, or -1. */
    public static int indexOf(JSONArray pending, Object id) {
        // A linear scan, so the cost grows with the queue length; it returns the first match,
        // which is unique because enqueue rejects duplicates.
        for (int i = 0; i < pending.length(); i++) {
            if (Objects.equals(id, pending.optJSONObject(i).opt("id"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies one level only: elements that are themselves arrays or objects come back as JSON
     * types.
     */
    public static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        return list;
    }

    public static JSONArray load(Context context) {
        try {
            // A missing key parses as "[]", an empty queue.
            return new JSONArray(prefs(context).getString(KEY_PENDING, "[]"));
        } catch (JSONException e) {
            // Unparsable text also becomes an empty queue, so the next save replaces it.
            return new JSONArray();
        }
    }

    public static boolean save(Context context, JSONArray pending) {
        // commit writes synchronously and returns false when the write fails, unlike apply.
        return prefs(context).edit().putString(KEY_PENDING, pending.toString()).commit();
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
