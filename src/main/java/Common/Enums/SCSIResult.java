package Common.Enums;

/**
 * Result of a sector command sent through the Linux SCSI disk.
 */
public enum SCSIResult
{
    scsiOk, scsiError, scsiAborted, scsiTimeout, Postponed, sourcePowerOff, targetPowerOff, scsiLinuxDeviceDisabled
}
