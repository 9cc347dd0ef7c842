// Stand-in for the barcode scanner library's scan result (not served here): text and format.
package me.dm7.barcodescanner.zbar;

public class Result {
    private String contents;
    private BarcodeFormat format;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    /**
     * The format is stored but, unlike the real Result, has no getter.
     */
    public void setBarcodeFormat(BarcodeFormat format) {
        this.format = format;
    }
}
