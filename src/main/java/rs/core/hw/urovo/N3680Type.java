/*
 * Translates one scan engine's raw type codes into barcode types through a fixed switch. Codes run
 * from 68 to 125 with gaps, and any value not listed becomes unknown.
 */
package rs.core.hw.urovo;

import rs.core.hw.Barcode;

public class N3680Type extends DeviceCode {
    /**
     * The code arrives as an int; UrovoBarcode passes a signed byte, which widens unchanged for
     * values 0 to 127.
     */
    public Barcode.BarcodeTypes getCode(int code) {
        switch (code) {
            // Codes 68, 69 and 73 stand apart from the 98 to 125 block; for example, 100 returns
            // ean13 and 115 returns qr.
            case 68:
                return Barcode.BarcodeTypes.ean8;
            case 69:
                return Barcode.BarcodeTypes.upce;
            case 73:
                return Barcode.BarcodeTypes.gs128;
            case 82:
                return Barcode.BarcodeTypes.micropdf417;
            case 98:
                return Barcode.BarcodeTypes.code39;
            case 99:
                return Barcode.BarcodeTypes.upca;
            case 100:
                return Barcode.BarcodeTypes.ean13;
            case 101:
                return Barcode.BarcodeTypes.interleaved2of5;
            case 103:
                return Barcode.BarcodeTypes.msi;
            case 105:
                return Barcode.BarcodeTypes.code93;
            case 106:
                return Barcode.BarcodeTypes.code128;
            case 114:
                return Barcode.BarcodeTypes.pdf417;
            case 115:
                return Barcode.BarcodeTypes.qr;
            case 119:
                return Barcode.BarcodeTypes.datamatrix;
            case 120:
                return Barcode.BarcodeTypes.maxicode;
            case 121:
                return Barcode.BarcodeTypes.gs1Stacked;
            case 122:
                return Barcode.BarcodeTypes.azcode;
            case 123:
                return Barcode.BarcodeTypes.gs1Limited;
            case 125:
                return Barcode.BarcodeTypes.gs1Expanded;
            // Gap values such as 70, 102 or 124 reach this branch, as do all negative values.
            default:
                return Barcode.BarcodeTypes.unknown;
        }
    }
}
