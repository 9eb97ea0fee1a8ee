package com.huawei.hms.hmsscankit;

/**
 * Stand-in for HMS Scan Kit's OnLightVisibleCallBack (com.huawei.hms:scan is not served):
 * RemoteView tells it, on the main thread, when the light control comes to be wanted (the frames
 * are dark or the light is on) or no longer.
 */
public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
