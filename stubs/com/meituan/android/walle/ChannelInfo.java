package com.meituan.android.walle;

/**
 * Stand-in for Walle's ChannelInfo (com.meituan.android.walle is not served): the store channel
 * stamped into the APK.
 */
public class ChannelInfo {
    private final String channel;

    public ChannelInfo(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }
}
