package app.transport;

import m.q0_2;

/** Represents a listener that will be invoked in case of failure. */
public interface FailureListener {

    /**
     * Invoked when the operation fails.
     *
     * @param exception thrown object by the failing operation.
     */
    void onFailure(@q0_2 Exception exception);

}
