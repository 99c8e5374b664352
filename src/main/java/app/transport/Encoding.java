/*
 * Value object for an encoding name. Equality, hashing and the string form all depend only on the
 * name, which the constructor requires to be non-null.
 */
package app.transport;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Represents a named content encoding. */
public final class Encoding {

    public final String name;

    /**
     * Throws NullPointerException on null despite the annotation, so name is never null
     * afterwards.
     */
    public Encoding(@NonNull String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
    }

    public static Encoding of(@NonNull String name) {
        return new Encoding(name);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Encoding)) {
            return false;
        }

        Encoding that = (Encoding) o;

        return this.name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Computes (1 × 1000003) XOR name.hashCode(), which stays consistent with equals because
        // both use only the name.
        int h = 1;
        h *= 1000003;
        h ^= name.hashCode();
        return h;
    }

    @NonNull
    @Override
    public String toString() {
        return "Encoding{" + "name=\"" + name + "\"" + "}";
    }

}
