package cn.bingoogolapple.qrcode.core;

/**
 * Stand-in for BGAQRCode's ScanResult (cn.bingoogolapple is not served): the text a QRCodeView
 * subclass read from a frame.
 */
public class ScanResult {
    private final String result;

    public ScanResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
