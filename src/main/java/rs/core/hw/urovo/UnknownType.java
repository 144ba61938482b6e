/*
 * Serves as the fallback decoder for unregistered engine identifiers; it logs an error on every
 * lookup and always reports unknown.
 */
package rs.core.hw.urovo;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;

public class UnknownType extends DeviceCode {
    public Barcode.BarcodeTypes getCode(int code) {
        RSCoreLog.e("Unknown scan engine");
        return Barcode.BarcodeTypes.unknown;
    }
}
