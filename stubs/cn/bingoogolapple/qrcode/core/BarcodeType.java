package cn.bingoogolapple.qrcode.core;

/**
 * Stand-in for BGAQRCode's BarcodeType (cn.bingoogolapple is not served): which codes a
 * QRCodeView subclass reads.
 */
public enum BarcodeType {
    ALL,
    ONLY_QR_CODE,
    ONLY_CODE_128,
    ONLY_EAN_13
}
