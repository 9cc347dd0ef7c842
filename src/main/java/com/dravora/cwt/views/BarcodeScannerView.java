/*
 * Scans camera preview frames for barcodes with its own ZBar ImageScanner and passes the first
 * non-empty symbol to a ResultHandler. setupScanner must run before the first frame, since it
 * creates the scanner that onPreviewFrame uses. In portrait mode each frame is rotated first, then
 * scanned, and it is either reported or followed by a request for another one-shot frame.
 */
package com.dravora.cwt.views;

import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.text.TextUtils;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarcodeScannerView extends ZBarScannerView {

	private ImageScanner scanner;
	private ResultHandler resultHandler;

	public BarcodeScannerView(Context context) {
		super(context);
	}

	@Override
	public void setupScanner() {
		this.scanner = new ImageScanner();
		this.scanner.setConfig(0, 256, 3);
		this.scanner.setConfig(0, 257, 3);
		this.scanner.setConfig(0, 0, 0);
		// Formats from getFormats are enabled one by one, after the settings applied to symbol id
		// 0.
		for (BarcodeFormat format : this.getFormats()) {
			this.scanner.setConfig(format.getId(), 0, 1);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int width = size.width;
		int height = size.height;
		if (DisplayUtils.getScreenOrientation(this.getContext()) == Configuration.ORIENTATION_PORTRAIT) {
			// rotate the frame by 90 degrees for portrait orientation
			byte[] rotatedData = new byte[data.length];
			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < width; ++x) {
					// Rotates the luminance plane clockwise: with width 4 and height 2, source
					// index 1 (x 1, y 0) moves to 1*2+2-0-1 = 3.
					rotatedData[x * height + height - y - 1] = data[x + y * width];
				}
			}
			data = rotatedData;
			// Swaps the sizes so the Image matches the rotated buffer.
			int tmp = width;
			width = height;
			height = tmp;
		}
		Image barcode = new Image(width, height, "Y800");
		barcode.setData(data);
		if (this.scanner.scanImage(barcode.convert("Y800")) != 0) {
			if (this.resultHandler != null) {
				SymbolSet syms = this.scanner.getResults();
				Result rawResult = new Result();
				for (Symbol sym : syms) {
					String symData = sym.getData();
					// The first symbol with data wins; if none has data, the handler gets an empty
					// Result.
					if (TextUtils.isEmpty(symData)) continue;
					rawResult.setContents(symData);
					rawResult.setBarcodeFormat(BarcodeFormat.getFormatById(sym.getType()));
					break;
				}
				this.resultHandler.handleResult(rawResult);
			}

		} else {
			// One-shot callbacks must be re-armed to deliver the next frame.
			camera.setOneShotPreviewCallback(this);
		}
	}

	public void setResultHandler(ResultHandler resultHandler) {
		this.resultHandler = resultHandler;
	}
}
