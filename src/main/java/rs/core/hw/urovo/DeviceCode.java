/*
 * Maps a scan-engine identifier to a decoder that turns that engine's raw type codes into
 * Barcode.BarcodeTypes values. Engines that are not registered get a shared decoder that reports
 * unknown.
 */
package rs.core.hw.urovo;

import android.util.SparseArray;

import rs.core.hw.Barcode;
import rs.core.hw.idzor.IdzorType;

public abstract class DeviceCode {

    abstract public Barcode.BarcodeTypes getCode(int code);

    /**
     * Filled once in the static block, with one shared decoder instance per engine identifier.
     */
    private static SparseArray<DeviceCode> HEADS = new SparseArray<>();
    private static UnknownType UNKNOWN = new UnknownType();
    static {

        HEADS.put(2, new Motorola955Type());
        HEADS.put(4, new SE4500Type());
        HEADS.put(5, new N6703Type());
        HEADS.put(6, new N3680Type());
        HEADS.put(8, new N6603Type());
        HEADS.put(13, new SE4710Type());
        HEADS.put(15, new N603Type());
        HEADS.put(99, new IdzorType());
    }



    /**
     * Identifiers that are not registered, such as 3 or 7, get the shared UNKNOWN decoder, so
     * callers never receive null.
     */
    public static DeviceCode getDecoder(int head){
        DeviceCode codes = HEADS.get(head);
        return codes == null ? UNKNOWN : codes;
    }
}
