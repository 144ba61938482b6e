/*
 * Translates one scan engine's low-numbered raw type codes, 1 to 32, into barcode types, and logs
 * every incoming code at error level before the lookup.
 */
package rs.core.hw.urovo;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;

public class N603Type extends DeviceCode {
    public Barcode.BarcodeTypes getCode(int code) {
        // Runs before the switch, so codes that end up unmapped are still recorded in the log.
        RSCoreLog.e("type: " + code);
        switch (code) {
            case 1:
                return Barcode.BarcodeTypes.code39;
            case 4:
                return Barcode.BarcodeTypes.interleaved2of5;
            case 8:
                return Barcode.BarcodeTypes.code128;
            case 9:
                return Barcode.BarcodeTypes.upca;
            case 10:
                return Barcode.BarcodeTypes.upce;
            case 11:
                return Barcode.BarcodeTypes.ean13;
            case 12:
                return Barcode.BarcodeTypes.ean8;
            case 14:
                return Barcode.BarcodeTypes.msi;
            case 18:
                return Barcode.BarcodeTypes.gs1Limited;
            case 19:
                return Barcode.BarcodeTypes.gs1Expanded;
            case 22:
                return Barcode.BarcodeTypes.pdf417;
            case 23:
                return Barcode.BarcodeTypes.datamatrix;
            case 31:
                return Barcode.BarcodeTypes.qr;
            case 32:
                return Barcode.BarcodeTypes.azcode;
            // Values in the gaps, such as 2, 13 or 24, return unknown; no code here maps to
            // code93, gs128 or maxicode.
            default:
                return Barcode.BarcodeTypes.unknown;
        }
    }
}
