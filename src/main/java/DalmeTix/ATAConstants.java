/*
 * Shared numeric constants: unit conversions, the standard sector size, a ready timeout in
 * milliseconds, negative codes for SCSI errors, bit flags for UDMA and PIO modes, 28-bit
 * addressing limits, and the table of command bytes that ATAChannel.IsAnyReadCommand treats as
 * reads.
 */
package DalmeTix;

public final class ATAConstants {
    public static final int MILLIS_IN_SECOND = 1000;
    public static final int MICROS_IN_SECOND = 1000*MILLIS_IN_SECOND;
    /**
     * 1,000,000,000 still fits in an int, whose maximum is 2,147,483,647.
     */
    public static final int NANOS_IN_SECOND = 1000*MICROS_IN_SECOND;
    
    public static final int STANDARD_SECTOR_SIZE = 512;
    
    /**
     * 20,000 milliseconds, the unit that WaitRDY's millis parameter takes.
     */
    public static final int READY_TIMEOUT = 20 * MILLIS_IN_SECOND;
    
    public static final int SCSI_UNC_ERROR_CODE = -3;

    public static final int SCSI_ABRT_ERROR_CODE = -11;

    public static final int SCSI_OTHER_ERROR_CODE = -99;

    /**
     * Each UDMA and PIO flag is a distinct bit (UDMA_MODE5 is 32, for example), so supported modes
     * can be ORed into one mask and tested with AND.
     */
    public static final int UDMA_MODE0 = 1;
    public static final int UDMA_MODE1 = 1 << 1;
    public static final int UDMA_MODE2 = 1 << 2;
    public static final int UDMA_MODE3 = 1 << 3;
    public static final int UDMA_MODE4 = 1 << 4;
    public static final int UDMA_MODE5 = 1 << 5;

    public static final int PIO3_SUPPORTED = 1;
    public static final int PIO4_SUPPORTED = 1 << 1;

    /**
     * 2^28 − 1, the highest address 28 bits can hold.
     */
    public static final long MAX_LBA28 = 268435455;
    
    public static final int MAX_LBA28_SECTOR_COUNT = 256;
        
    /**
     * Searched linearly by ATAChannel.IsAnyReadCommand, so the order of entries does not matter.
     */
    public static final byte READ_COMMANDS[] = new byte[] {
        0x03, (byte)0x87, (byte)0xD1, (byte)0xE5, 0x08,
        (byte)0x90, (byte)0xDA, (byte)0xE3, (byte)0xE1, (byte)0xEC,
        (byte)0xA1, 0x00, (byte)0xE4, (byte)0xC8, 0x25,
        (byte)0xC7, 0x26, 0x47, 0x2F, 0x22,
        0x23, (byte)0xC4, 0x29, (byte)0xF8, 0x27,
        0x20, 0x24, 0x2A, 0x2B, 0x40,
        0x42, (byte)0xB0, (byte)0xE2, (byte)0xE0, (byte)0xF2
    };
}
