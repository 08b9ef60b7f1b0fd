package DalmeTix.System;

import DalmeTix.Native;

import Common.Helper;

/**
 * Tells whether a disk drives a channel's bus.
 */
public final class DefaultRecognizer
{
    private DefaultRecognizer()
    {
    }

    /**
     * A bus with no disk floats and its status register reads 0xFF.
     */
    public static boolean IsDiskAttached(int basePort)
    {
        return Helper.ToUByte(Native.ReadRegister(basePort + 7)) != 0xFF;
    }
}
