package com.jalbebex.tools;

import android.hardware.Camera;

/**
 * Tells whether the device has a camera that scanning can use.
 */
public class CameraProvider {
    public static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }
}
