/*
 * Key mapper that never changes a scan code but uses three of them as scan triggers: codes 183,
 * 184 and 185 start a scan on the IdzorBarcode reader given at construction, then are returned as
 * they came.
 */
package rs.core.hw.devices;

import rs.core.hw.KeyMapper;
import rs.core.hw.idzor.IdzorBarcode;

public class IDZ3000Mapper implements KeyMapper
{
    private IdzorBarcode reader;

    public IDZ3000Mapper(IdzorBarcode reader) {
        this.reader = reader;
    }

    @Override
    public int toKeyCode(int scanCode) {
        switch (scanCode) {
            case 183:
                startScan();
                break;
            case 184:
                startScan();
                break;
            case 185:
                startScan();
                break;
        }

        return scanCode;
    }

    private void startScan() {
        reader.startScan();
    }
}
