package DalmeTix;

import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.SCSIResultWithData;

import dalmetix.Enums.ATADeviceLocation;

/**
 * Defines SCSI operations that have to be performed on in-system ATA devices.
 */
public interface ISCSI
{
    /**
     * Performs SCSI inquiry on the specified disk
     * 
     * @param pathId Path ID of the SCSI command
     * @param location Location of the disk (master or slave)
     * @param lun Lun of the disk to inquire
     * @param bufferSize Size of the buffer to query
     * @param control Control to be sent with the SCSI command
     * @return Data returned from the inquiry
     * @throws ATADeviceException Thrown if the SCSI inquiry failed
     */
    byte[] Inquiry(byte pathId, ATADeviceLocation location, byte lun,
            short bufferSize, byte control)
            throws ATADeviceException;

    /**
     * Performs read capacity on the specified disk through SCSI command
     *
     * @param pathId Path ID of the SCSI command
     * @param location Location of the disk (master or slave)
     * @param lun Lun of the disk to inquire
     * @param lastLba Last LBA address of the disk to perform read capacity on
     * @return Data returned from the read capacity operation
     * @throws ATADeviceException Thrown if the SCSI read capacity failed
     */
    SCSIResultWithData ReadCapacity(byte pathId, ATADeviceLocation location,
            byte lun, long lastLba)
            throws ATADeviceException;

    /**
     * Writes sectors through SCSI command
     */
    SCSIResultWithData WriteSectors(
            byte[] data, long lba, int sectorCount, int timeout)
    throws ATADeviceException;

    /**
     * Reads sectors through SCSI command
     */
    CopyBuffer ReadSectors(long lba, int sectorToRead, int sectorDelay, IOMode block, int timeout)
            throws ATADeviceException;
}
