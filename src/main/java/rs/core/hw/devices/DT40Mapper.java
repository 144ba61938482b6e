/*
 * Key mapper that returns every scan code unchanged; code 11 has its own case but also maps to 11.
 */
package rs.core.hw.devices;

import rs.core.hw.KeyMapper;

public class DT40Mapper implements KeyMapper
{

    @Override
    public int toKeyCode(int scanCode) {
        switch (scanCode) {
            case 11:
                return 11;
        }

        return scanCode;
    }
}
