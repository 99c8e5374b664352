// Stand-in for the Heytap push SDK's utils (no registry serves it): one instance that records, in
// memory, whether the default notification channel was created.
package com.heytap.mcssdk.utils;

public final class ChannelState {
    private static final ChannelState INSTANCE = new ChannelState();

    private volatile boolean channelCreated;

    public static ChannelState getInstance() {
        return INSTANCE;
    }

    public boolean isChannelCreated() {
        return channelCreated;
    }

    public void setChannelCreated(boolean created) {
        channelCreated = created;
    }
}
