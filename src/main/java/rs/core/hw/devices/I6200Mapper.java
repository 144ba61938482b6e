/*
 * Key mapper that logs each incoming scan code and folds scan code 57 onto 11; every other code,
 * 11 included, passes through unchanged.
 */
package rs.core.hw.devices;

import rs.core.api.RSCoreLog;
import rs.core.hw.KeyMapper;

public class I6200Mapper implements KeyMapper
{
    @Override
    public int toKeyCode( int scanCode )
    {
        RSCoreLog.d("scancode: " + scanCode);
        switch (scanCode) {
            case 11:
                return 11;
            case 57:
                return 11;
        }

        return scanCode;
    }
}
