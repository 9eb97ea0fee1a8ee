package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * Stand-in for HMS Scan Kit's OnResultCallback (com.huawei.hms:scan is not served): RemoteView
 * hands it the codes read from a camera frame, on the main thread.
 */
public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
