package cn.bingoogolapple.qrcode.core;

/**
 * Stand-in for BGAQRCode's BGAQRCodeUtil (cn.bingoogolapple is not served): the debug switch,
 * which has QRCodeView log how long each frame took to read.
 */
public class BGAQRCodeUtil {
    private static boolean debug;

    private BGAQRCodeUtil() {
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    static boolean isDebug() {
        return debug;
    }
}
