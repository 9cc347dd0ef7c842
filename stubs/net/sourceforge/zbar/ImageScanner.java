// Stand-in for zbar's scanner (the native zbar library is not served here): decodes Y800 frames
// for real with zxing, for the symbologies that are enabled.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageScanner {
    private final Set<Integer> enabled = new HashSet<>(Collections.singleton(Symbol.QRCODE));
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    // Config 0 enables (value 1) or disables (value 0) a symbology; symbology 0 means all.
    // Other configs (such as the scan density) do not apply to zxing.
    public void setConfig(int symbology, int config, int value) {
        if (config != 0) {
            return;
        }
        if (symbology == 0 && value == 0) {
            enabled.clear();
        } else if (symbology == 0) {
            // Enabling all symbologies turns on only QR codes here, since no other one is decoded;
            // real zbar enables every symbology it knows.
            enabled.add(Symbol.QRCODE);
        } else if (value == 0) {
            enabled.remove(symbology);
        } else {
            enabled.add(symbology);
        }
    }

    // Returns the number of symbols found; getResults() then lists them.
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<>();
        if (enabled.contains(Symbol.QRCODE)) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    image.getData(), image.getWidth(), image.getHeight(), 0, 0, image.getWidth(),
                    image.getHeight(), false)));
            try {
                Result result = new QRCodeReader().decode(bitmap,
                        Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
                // At most one symbol is reported per frame, as QRCodeReader decodes a single code;
                // zbar can report several.
                found.add(new Symbol(result.getText(), Symbol.QRCODE));
            } catch (ReaderException e) {
                // no code in this frame
            }
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
