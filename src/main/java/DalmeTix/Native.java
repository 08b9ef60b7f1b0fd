package DalmeTix;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * JNI methods implemented in the native Ports library.
 */
public class Native
{
    /**
     * Runs once, when the class is first initialized. Every native method below needs the Ports
     * library, so this load must happen before any of them is called.
     */
    static
    {
        Helper.LoadNativeLibrary("Ports");
    }
    
    /**
     * Performs ata command passthrough read operation with port mapped drive.
     *
     * @param buffer buffer
     * @param bufferSize Size of a buffer in bytes
     * @param need48BitCommand Flag indicating whether a 48-bit command is
     * needed
     * @param useDma Value indicating whether the channel should use DMA
     * @param lba LBA address to access
     * @param sectorCount Number of sectors to access on the specified LBA
     * address
     * @param channelIndex Index of the channel to use
     * @param timeout Timeout under which operation has to be executed.
     * @return Result code
     */
    native static int ReadPassThrough(ByteBuffer buffer,
            int bufferSize, boolean need48BitCommand,
            boolean useDma, long lba, int sectorCount,
            int channelIndex, int timeout);

    /**
     * Writes buffer to disk
     *
     * @param device Device to send the command to
     * @param need48bitSector Flag indicating whether a 48-bit LBA address
     * will be used
     * @param buffer Data to write
     * @param sector Sector address to write to
     * @param sectorCount Number of sectors to write
     * @param control Control value
     * @return result Result code
     */
    native static int ScsiWrite(int device, boolean need48bitSector,
            ByteBuffer buffer, long sector, int sectorCount, int control);

    /**
     * Reads buffer from disk
     *
     * @param buffer buffer
     * @param device Device to read
     * @param need48bitSector Flag indicating whether a 48-bit LBA address
     * will be used
     * @param sector Sector address to read from
     * @param sectorCount Sector count to read
     * @param control Control value
     * @return result Result code
     */
    native static int ScsiRead(ByteBuffer buffer, int device,
            boolean need48bitSector, long sector, int sectorCount, int control);
    
    /**
     * Attempts to verify sectors on the device
     *
     * @param device Device to send verify command to
     * @param need48bitCommand Flag indicating whether a 48-bit command is being
     * sent
     * @param command Command to be sent
     * @param sectors Sector address to verify
     * @param sectorCount Sector count to verify
     * @param control Control value
     * @return Function value
     */
    native static double ScsiVerify(int device,
            boolean need48bitCommand, byte command, long sectors,
            int sectorCount, byte control);

    /**
     * Opens the disk device.
     *
     * @param driveLetter Letter of the drive to open
     * @param readOnly Flag that indicates whether the disk should be opened in
     * read only mode
     * @param exclusive Flag that indicates whether the disk should be opened
     * under exclusive lock or not
     * @return file descriptor
     */
    native static int OpenDevice(char driveLetter, boolean readOnly,
            boolean exclusive);

    /**
     * Takes a file descriptor returned by OpenDevice.
     */
    native static void CloseDevice(int fd);

    /**
     * Reads one byte from the given port address. AskPermissions requests the port access that
     * these register methods rely on.
     */
    public native static byte ReadRegister(int address);

    /**
     * Same as ReadRegister, but reads a 16-bit word.
     */
    native static short ReadWordRegister(int address);

    /**
     * Argument order is value first, then address, which is the reverse of the read methods.
     */
    native static void WriteRegister(byte value, int address);

    native static void WriteWordRegister(short value, int address);
    
    
    /**
     * Asks for the permissions needed to access the ports.
     */
    native static int AskPermissions(int bypass, int log);
}
