package DalmeTix;

import dalmetix.Enums.ATADeviceLocation;

/**
 * An empty device slot: nothing identified there yet, only the OS device id a disk found there
 * takes.
 */
public class ATAUnknownDevice extends ATADevice
{
    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int deviceId)
    {
        super(channel, location, deviceId, new byte[0]);
    }

    @Override
    public byte[] StopDiskToDiskCopying() { return new byte[0]; }

    @Override
    public boolean IsRegisteredInOS() { return false; }

    @Override
    public void Uninstall() { }

    @Override
    public void Stop() { }
}
