package com.edwardvanraak.materialbarcodescanner;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Stand-in for the camera barcode scanner, which is not served. There is no camera here: a run
 * supplies the code the next scan reads with setNextCode, and startScan hands the result listener
 * a Barcode with that rawValue on the main thread, as a finished scan would. With no code supplied
 * a scan ends without a result, as when the user backs out of the camera.
 */
public class MaterialBarcodeScanner {

    private static String nextCode;

    private final MaterialBarcodeScannerBuilder builder;

    public interface OnResultListener {
        void onResult(Barcode barcode);
    }

    /**
     * The code the next scan reads; each scan uses it up.
     */
    public static void setNextCode(String code) {
        nextCode = code;
    }

    MaterialBarcodeScanner(MaterialBarcodeScannerBuilder builder) {
        this.builder = builder;
    }

    public void startScan() {
        final String code = nextCode;
        nextCode = null;
        if (code == null || builder.resultListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Barcode barcode = new Barcode();
                barcode.rawValue = code;
                barcode.displayValue = code;
                builder.resultListener.onResult(barcode);
            }
        });
    }
}
