// Stand-in for the barcode scanner library's format list (not served here): the formats the
// zbar stand-in decodes, with their zbar symbol ids.
package me.dm7.barcodescanner.zbar;

public enum BarcodeFormat {
    QRCODE(64);

    private final int id;

    BarcodeFormat(int id) {
        this.id = id;
    }

    // The zbar symbol id.
    public int getId() {
        return id;
    }

    // The format of a zbar symbol id, or null.
    public static BarcodeFormat getFormatById(int id) {
        for (BarcodeFormat format : values()) {
            if (format.id == id) {
                return format;
            }
        }
        // Unknown ids give null here; the real library returns its NONE format instead.
        return null;
    }
}
