// Stand-in for the barcode scanner library's scan result (not served here): text and format.
package a.a.a.b;

public class b {
    private String text;
    private a_2 format;

    // The decoded text.
    public String a() {
        return text;
    }

    public void a(String text) {
        this.text = text;
    }

    public void a(a_2 format) {
        this.format = format;
    }
}
