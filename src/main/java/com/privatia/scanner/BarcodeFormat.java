/*
 * Maps each supported symbology between its ZBar symbol id and the ZXing format that reads it.
 * ZBarScannerView.setFormats picks ZXing formats by id, and forZxing turns a decoded ZXing format
 * back into one of these constants.
 */
package com.privatia.scanner;

/**
 * The symbologies the scanner decodes, by ZBar's symbol id and name, each with the ZXing format
 * that decodes it.
 */
public enum BarcodeFormat {
    EAN8(8, com.google.zxing.BarcodeFormat.EAN_8),
    UPCE(9, com.google.zxing.BarcodeFormat.UPC_E),
    UPCA(12, com.google.zxing.BarcodeFormat.UPC_A),
    EAN13(13, com.google.zxing.BarcodeFormat.EAN_13),
    I25(25, com.google.zxing.BarcodeFormat.ITF),
    DATABAR(34, com.google.zxing.BarcodeFormat.RSS_14),
    DATABAR_EXP(35, com.google.zxing.BarcodeFormat.RSS_EXPANDED),
    CODABAR(38, com.google.zxing.BarcodeFormat.CODABAR),
    CODE39(39, com.google.zxing.BarcodeFormat.CODE_39),
    PDF417(57, com.google.zxing.BarcodeFormat.PDF_417),
    QRCODE(64, com.google.zxing.BarcodeFormat.QR_CODE),
    CODE93(93, com.google.zxing.BarcodeFormat.CODE_93),
    CODE128(128, com.google.zxing.BarcodeFormat.CODE_128);

    /**
     * The ZBar symbol id that setFormats compares against the ids it is given.
     */
    final int id;
    final com.google.zxing.BarcodeFormat zxingFormat;

    BarcodeFormat(int id, com.google.zxing.BarcodeFormat zxingFormat) {
        this.id = id;
        this.zxingFormat = zxingFormat;
    }

    public String getName() {
        return name();
    }

    /**
     * Linear search over all constants; it gives null for a ZXing format not listed here, such as
     * AZTEC.
     */
    static BarcodeFormat forZxing(com.google.zxing.BarcodeFormat zxingFormat) {
        for (BarcodeFormat format : values())
            if (format.zxingFormat == zxingFormat)
                return format;
        return null;
    }
}
