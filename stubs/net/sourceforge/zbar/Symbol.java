// Stand-in for zbar's decoded symbol (the native zbar library is not served here).
package net.sourceforge.zbar;

public class Symbol {
    /**
     * QRCODE is the only symbology constant here; real zbar defines many others.
     */
    public static final int QRCODE = 64;

    private final String data;
    private final int type;

    Symbol(String data, int type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
