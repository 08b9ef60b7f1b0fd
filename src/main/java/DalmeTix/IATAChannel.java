package DalmeTix;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;

import dalmetix.Enums.ATADeviceLocation;

/**
 * This interface defines the common communication methods for ATA channels.
 */
public interface IATAChannel
{

    /**
     * Resets ata channel.
     */
    void Reset(ATADeviceLocation aPortToTimeout);

    /**
     * Process the specified commands
     *
     * @param command Command to be executed
     * @param buffer buffer
     * @param direction direction of transfer
     * @param timeout timeout
     * @param bufferSize buffer size
     * @return Result returned from the specified command
     */
    ATAResultWithData ProcessATACommand(
            ATARegisters command, byte[] buffer, DataDirection direction,
            int timeout, int bufferSize);

    /**
     * Identifies connected disk to this ATAChannel
     *
     * @param location Location of disk (master/slave) to identify
     * @param timeout Timeout ahead of which identify should be aborted
     * @return Identify status together with the device info
     */
    ATAIdentifyStatusWithData IdentifyDevice(
            ATADeviceLocation location, int timeout);

    /**
     * Gets the status of the disk
     *
     * @param location Location of the disk to get status for
     * @return Status of the disk represented by the specified location
     */
    ATAStatus ReadStatus(ATADeviceLocation location);

    /**
     * Reads a sector without checking the status of the disk
     */
    ATAResultWithData ReadSectorDirect();

    /**
     * Writes a byte value to the specified register
     */
    void WriteB(IDERegister register, byte value);

    /**
     * Writes a word value to the specified register
     */
    void WriteW(IDERegister register, short value);

    /**
     * Reads a word value from the specified register
     */
    short ReadW(IDERegister register, ATADeviceLocation location);

    /**
     * Reads a byte value from the specified register
     */
    byte ReadB(IDERegister register);

    /**
     * Writes the specified data to the buffer without checking the status
     * of the disk
     *
     * @param data data
     * @return Number of transferred sectors
     */
    int WriteSectorDirect(byte[] data);

    /**
     * Gets the status of the disk entirely bypassing ATARegisters methods
     *
     * @param location Location of the disk to get status for
     * @return Status of the disk with the specified location
     */
    ATAStatus ReadStatusImmediate(ATADeviceLocation location);


    /**
     * Gets the status of the disk at the specified location for monitoring. It is a separate entry
     * point from ReadStatus and ReadStatusImmediate, and implementations decide how it reads the
     * status.
     */
    ATAStatus GetStatusForMonitor(ATADeviceLocation location);
}
