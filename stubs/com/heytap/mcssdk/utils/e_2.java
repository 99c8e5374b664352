// Stand-in for the Heytap push SDK's utils (no registry serves it): one instance that records, in
// memory, whether the default notification channel was created.
package com.heytap.mcssdk.utils;

public final class e_2 {
    private static final e_2 INSTANCE = new e_2();

    private volatile boolean channelCreated;

    public static e_2 c() {
        return INSTANCE;
    }

    public boolean a() {
        return channelCreated;
    }

    public void a(boolean created) {
        channelCreated = created;
    }
}
