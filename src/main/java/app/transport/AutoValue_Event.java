/*
 * Immutable value implementation of Event holding an optional code and a required payload and
 * priority. The constructor rejects a null payload or priority, which lets equals and hashCode
 * dereference those two fields without checks while still handling a null code.
 */
package app.transport;

import androidx.annotation.Nullable;

public final class AutoValue_Event<T> extends Event<T> {

    public final Integer code;
    public final T payload;
    public final Priority priority;

    /**
     * A null code is allowed. Null payload or priority throws NullPointerException before the
     * object is ever usable.
     */
    public AutoValue_Event(@Nullable Integer code, T payload, Priority priority) {
        this.code = code;
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        if (priority == null) {
            throw new NullPointerException("Null priority");
        }
        this.priority = priority;
    }

    @Override
    @Nullable
    public Integer getCode() {
        return code;
    }

    @Override
    public T getPayload() {
        return payload;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "Event{"
                + "code=" + code
                + ", payload=" + payload
                + ", priority=" + priority
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any Event, not only this class, and compares through the other side's getters,
        // so equality depends only on the three values.
        if (o instanceof Event) {
            Event<?> that = (Event<?>) o;
            return ((this.code == null) ? (that.getCode() == null) : this.code.equals(that.getCode()))
                    && this.payload.equals(that.getPayload())
                    && this.priority.equals(that.getPriority());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the fields in order with the multiplier 1000003 and XOR. A null code contributes
        // 0, so after the first two steps h is 1 × 1000003 = 1000003. Equal objects give equal
        // hashes.
        int h = 1;
        h *= 1000003;
        h ^= (code == null) ? 0 : code.hashCode();
        h *= 1000003;
        h ^= payload.hashCode();
        h *= 1000003;
        h ^= priority.hashCode();
        return h;
    }

}
