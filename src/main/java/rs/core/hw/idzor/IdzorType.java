/*
 * Decoder that turns the numeric scanner type ids 0 to 8 into Barcode types, following the same
 * order as the names IdzorBarcode keeps in typeMap.
 */
package rs.core.hw.idzor;

import rs.core.hw.Barcode;
import rs.core.hw.urovo.DeviceCode;

public class IdzorType extends DeviceCode {
    @Override
    public Barcode.BarcodeTypes getCode(int code) {
        switch (code) {
            case 0:
                return Barcode.BarcodeTypes.code128;
            case 1:
                return Barcode.BarcodeTypes.datamatrix;
            case 2:
                return Barcode.BarcodeTypes.ean8;
            case 3:
                return Barcode.BarcodeTypes.ean13;
            case 4:
                return Barcode.BarcodeTypes.qr;
            case 5:
                return Barcode.BarcodeTypes.upca;
            case 6:
                return Barcode.BarcodeTypes.upce;
            case 7:
                return Barcode.BarcodeTypes.pdf417;
            case 8:
                return Barcode.BarcodeTypes.gs1Stacked;
        }
        // Every other id, including the -1 IdzorBarcode uses for an unmatched type name, gives
        // unknown.
        return Barcode.BarcodeTypes.unknown;
    }
}
