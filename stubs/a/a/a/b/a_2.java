// Stand-in for the barcode scanner library's format list (not served here): the formats the
// zbar stand-in decodes, with their zbar symbol ids.
package a.a.a.b;

public enum a_2 {
    QRCODE(64);

    private final int id;

    a_2(int id) {
        this.id = id;
    }

    // The zbar symbol id.
    public int a() {
        return id;
    }

    // The format of a zbar symbol id, or null.
    public static a_2 a(int id) {
        for (a_2 format : values()) {
            if (format.id == id) {
                return format;
            }
        }
        return null;
    }
}
