/*
 * Abstract event carrying an optional integer code, a payload and a Priority, built only through
 * static factories that create AutoValue_Event. The six factories cover each of DEFAULT, VERY_LOW
 * and HIGHEST, either with a code or with a null code. A null payload makes each factory throw
 * NullPointerException from the constructor.
 */
package app.transport;

import com.google.auto.value.AutoValue;

import androidx.annotation.Nullable;

/** Represents an event. */
@AutoValue
public abstract class Event<T> {

    @Nullable
    public abstract Integer getCode();

    public abstract T getPayload();

    public abstract Priority getPriority();

    /**
     * The int code is autoboxed to Integer, so events from the with-code factories never have a
     * null code.
     */
    public static <T> Event<T> withCodeDefault(int code, T payload) {
        return new AutoValue_Event<>(code, payload, Priority.DEFAULT);
    }

    public static <T> Event<T> withPayloadDefault(T payload) {
        return new AutoValue_Event<>(null, payload, Priority.DEFAULT);
    }

    public static <T> Event<T> withCodeVeryLow(int code, T payload) {
        return new AutoValue_Event<>(code, payload, Priority.VERY_LOW);
    }

    public static <T> Event<T> withPayloadVeryLow(T payload) {
        return new AutoValue_Event<>(null, payload, Priority.VERY_LOW);
    }

    public static <T> Event<T> withCodeHighest(int code, T payload) {
        return new AutoValue_Event<>(code, payload, Priority.HIGHEST);
    }

    public static <T> Event<T> withPayloadHighest(T payload) {
        return new AutoValue_Event<>(null, payload, Priority.HIGHEST);
    }

}
