/*
 * Translates device scan codes into key codes, with one set of remappings on Lollipop and newer
 * and a different one on older releases, and offers a static lookup from characters to scan codes.
 */
package rs.core.hw.devices;

import android.os.Build;

import rs.core.hw.KeyMapper;

public class V5000Mapper implements KeyMapper {
    @Override
    public int toKeyCode(int scanCode) {
        // The platform version picks which remapping applies; on older releases only code 57 is
        // changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanCode == 158)
                scanCode = 1;

            // The three checks run in sequence on the same variable, so order matters: 464 becomes
            // 191 at the last step and is not turned into 190, while a 191 from the device becomes
            // 190.
            if (scanCode == 191)
                scanCode = 190;

            if (scanCode == 464)
                scanCode = 191;
        } else {
            if (scanCode == 57)
                scanCode = 39;
        }
        return scanCode;
    }

    /**
     * Letters map case-insensitively, so 'q' and 'Q' both give 16; the comma has its own code and
     * the NUL character (0) gives 2.
     */
    public static int unicodeToScancode(int unicode) {
        switch (unicode) {
            case 0:
                return 2;

            case 'A':
            case 'a':
                return 30;
            case 'B':
            case 'b':
                return 48;
            case 'C':
            case 'c':
                return 46;
            case 'D':
            case 'd':
                return 32;
            case 'E':
            case 'e':
                return 18;
            case 'F':
            case 'f':
                return 33;
            case 'G':
            case 'g':
                return 34;
            case 'H':
            case 'h':
                return 35;
            case 'I':
            case 'i':
                return 23;
            case 'J':
            case 'j':
                return 36;
            case 'K':
            case 'k':
                return 37;
            case 'L':
            case 'l':
                return 38;
            case 'M':
            case 'm':
                return 50;
            case 'N':
            case 'n':
                return 49;
            case 'O':
            case 'o':
                return 24;
            case 'P':
            case 'p':
                return 25;
            case 'Q':
            case 'q':
                return 16;
            case 'R':
            case 'r':
                return 19;
            case 'S':
            case 's':
                return 31;
            case 'T':
            case 't':
                return 20;
            case 'U':
            case 'u':
                return 22;
            case 'V':
            case 'v':
                return 47;
            case 'W':
            case 'w':
                return 17;
            case 'X':
            case 'x':
                return 45;
            case 'Y':
            case 'y':
                return 21;
            case 'Z':
            case 'z':
                return 44;

            case ',':
                return 52;

            // Digits, spaces and every other unlisted character return 0, which callers must treat
            // as no mapping.
            default:
                return 0;
        }
    }
}
