// Stand-in for the Heytap push SDK's utils (no registry serves it): runs work on one background
// thread, in the order it was handed in.
package com.heytap.mcssdk.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BackgroundExecutor {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
