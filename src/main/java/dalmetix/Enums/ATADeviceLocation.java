package dalmetix.Enums;

/**
 * Position of a device on its channel; the ordinal goes into bit 4 of the device register.
 */
public enum ATADeviceLocation
{
    dlMaster, dlSlave
}
