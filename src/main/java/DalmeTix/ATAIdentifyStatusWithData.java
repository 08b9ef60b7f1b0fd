/*
 * Pairs an IDENTIFY DEVICE outcome with the raw identify bytes.
 */
package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

/**
 * Outcome of IDENTIFY DEVICE with the identify data read.
 */
public class ATAIdentifyStatusWithData
{
    private final ATAIdentifyStatus __Status;
    private final byte[] __DeviceInfo;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo)
    {
        __Status = status;
        // The array reference is kept as given, so later changes by the caller appear through
        // DeviceInfo.
        __DeviceInfo = deviceInfo;
    }

    public ATAIdentifyStatus Status() { return __Status; }
    public byte[] DeviceInfo() { return __DeviceInfo; }
}
