/*
 * Translates one scan engine's raw type codes into barcode types and writes each code to the debug
 * log first. Low positive codes cover most symbologies, and one negative code covers ean13_2of5.
 */
package rs.core.hw.urovo;

import android.util.Log;

import rs.core.hw.Barcode;

public class SE4500Type extends DeviceCode {
    public Barcode.BarcodeTypes getCode(int code) {
        // Uses the tag "ZZ" through android.util.Log rather than RSCoreLog, so these entries
        // appear under their own tag.
        Log.d("ZZ", "code: " + code);
        switch (code) {
            // The type arrives as a signed byte, so a raw byte of 0x8B reaches the switch as -117;
            // any raw byte above 127 is negative here.
            case -117:
                return Barcode.BarcodeTypes.ean13_2of5;
            case 1:
                return Barcode.BarcodeTypes.code39;
            case 3:
                return Barcode.BarcodeTypes.code128;
            case 6:
                return Barcode.BarcodeTypes.interleaved2of5;
            case 7:
                return Barcode.BarcodeTypes.code93;
            case 8:
                return Barcode.BarcodeTypes.upca;
            case 9:
                return Barcode.BarcodeTypes.upce;
            case 10:
                return Barcode.BarcodeTypes.ean8;
            case 11:
                return Barcode.BarcodeTypes.ean13;
            case 14:
                return Barcode.BarcodeTypes.msi;
            case 15:
                return Barcode.BarcodeTypes.gs128;
            case 17:
                return Barcode.BarcodeTypes.pdf417;
            case 22:
                // Both 11 and 22 yield ean13, so two different raw codes produce the same barcode
                // type.
                return Barcode.BarcodeTypes.ean13;
            case 26:
                return Barcode.BarcodeTypes.micropdf417;
            case 27:
                return Barcode.BarcodeTypes.datamatrix;
            case 28:
                return Barcode.BarcodeTypes.qr;
            case 37:
                return Barcode.BarcodeTypes.maxicode;
            case 45:
                return Barcode.BarcodeTypes.azcode;
            case 48:
                return Barcode.BarcodeTypes.gs1Stacked;
            case 49:
                return Barcode.BarcodeTypes.gs1Limited;
            case 50:
                return Barcode.BarcodeTypes.gs1Expanded;
            default:
                return Barcode.BarcodeTypes.unknown;
        }
    }
}
