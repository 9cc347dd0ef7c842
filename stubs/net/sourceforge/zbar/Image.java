// Stand-in for zbar's image (the native zbar library is not served here): a Y800 frame.
package net.sourceforge.zbar;

public class Image {
    private final int width;
    private final int height;
    private byte[] data;

    /**
     * The format argument is ignored; the real Image records it as its fourcc.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    // Only Y800 frames are handled, so the image is returned as it is.
    public Image convert(String format) {
        return this;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getData() {
        return data;
    }
}
