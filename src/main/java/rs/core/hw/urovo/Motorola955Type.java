/*
 * Translates one scan engine's raw type codes into barcode types; only 48, 50, 52 and 55 are
 * recognised, and every other value yields unknown.
 */
package rs.core.hw.urovo;

import rs.core.hw.Barcode;

public class Motorola955Type extends DeviceCode {
    public Barcode.BarcodeTypes getCode(int code) {
        switch (code) {
            case 48:
                return Barcode.BarcodeTypes.ean8;
            case 50:
                return Barcode.BarcodeTypes.upca;
            case 52:
                return Barcode.BarcodeTypes.code128;
            case 55:
                return Barcode.BarcodeTypes.ean13;
            default:
                return Barcode.BarcodeTypes.unknown;
        }
    }
}
