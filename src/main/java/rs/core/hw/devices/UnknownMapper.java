/*
 * Identity key mapper: each scan code is returned as its own key code.
 */
package rs.core.hw.devices;

import rs.core.hw.KeyMapper;

public class UnknownMapper implements KeyMapper
{

    @Override
    public int toKeyCode(int scanCode) {
        return scanCode;
    }

}
