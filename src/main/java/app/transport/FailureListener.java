package app.transport;

import androidx.annotation.Nullable;

/** Represents a listener that will be invoked in case of failure. */
public interface FailureListener {

    /**
     * Invoked when the operation fails.
     *
     * @param exception thrown object by the failing operation.
     */
    void onFailure(@Nullable Exception exception);

}
