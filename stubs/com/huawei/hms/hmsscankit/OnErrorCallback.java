package com.huawei.hms.hmsscankit;

/**
 * Stand-in for HMS Scan Kit's OnErrorCallback (com.huawei.hms:scan is not served): RemoteView
 * tells it, posted to the main thread, that its camera cannot be opened.
 */
public interface OnErrorCallback {
    void onError(int errorCode);
}
