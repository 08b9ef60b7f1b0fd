/*
 * Names ATA command and feature byte values and sorts commands into groups. DetermineDirection
 * decides whether a command moves data in, out or not at all, and IsLba28 tells whether a command
 * belongs to the 28-bit addressing set. DEVICE CONFIGURATION and SMART each share one command byte
 * across several features, so for them the feature byte decides the direction. Every other command
 * is looked up by its byte alone in fixed lists. ATAChannel and ATADevice use these constants to
 * fill and interpret register sets.
 */
package DalmeTix;

import DalmeTix.Enums.DataDirection;

import java.util.Arrays;
import java.util.List;

public class ATACommands {
    public static final byte NOP = 0x00;
    public static final byte DEVICE_CONFIGURATION_COMMAND = (byte)0xB1;
    public static final byte READ_MULTIPLE = (byte)0xC4;
    public static final byte READ_NATIVE_MAX_ADDRESS = (byte)0xF8;
    public static final byte READ_NATIVE_MAX_ADDRESS_EXT = 0x27;
    
    public static final byte SET_NATIVE_MAX_ADDRESS = (byte)0xF9;
    public static final byte IDENTIFY_DEVICE = (byte)0xEC;
    public static final byte SET_FEATURES = (byte)0xEF;
    
    public static final byte DOWNLOAD_MICROCODE = (byte)0x92;
    public static final byte SECURITY_DISABLE_PASSWORD = (byte)0xF6;

    public static final byte SMART_COMMAND = (byte)0xB0;
    
    //MULTIPLE
    public static final byte READ_MULTIPLE_EXT = 0x29;
    public static final byte WRITE_MULTIPLE = (byte)0xC5;
    public static final byte WRITE_MULTIPLE_EXT = 0x39;
    public static final byte WRITE_MULTIPLE_FUA_EXT = (byte)0xCE;

    public static final byte READ_LOG_EXT = 0x2F;
    
    //NON-DATA
    public static final byte FLUSH_CACHE = (byte)0xE7;
    
    //PIO-IN
    public static final byte READ_BUFFER = (byte)0xE4;
    public static final byte READ_SECTORS = 0x20;
    public static final byte READ_SECTORS_EXT = 0x24;
    
    //DMA
    public static final byte READ_DMA = (byte)0xC8;
    
    public static final byte WRITE_LOG_EXT = 0x3F;
    //Trusted commands
    public static final byte TRUSTED_RECEIVE = 0x5C;
    public static final byte TRUSTED_SEND = 0x5E;

    //PIO-OUT
    public static final byte WRITE_BUFFER = (byte) 0xE8;
    public static final byte WRITE_SECTORS = 0x30;
    public static final byte WRITE_SECTORS_EXT = 0x34;
    public static final byte WRITE_DMA = (byte) 0xCA;
    public static final byte WRITE_DMA_EXT = 0x35;
    public static final byte SECURITY_ERASE_UNIT = (byte)0xF4;
    public static final byte SECURITY_SET_PASSWORD = (byte)0xF1;
    public static final byte SECURITY_UNLOCK = (byte)0xF2;
    public static final byte SECURITY_ERASE_PREPARE = (byte)0xF3;

    //DataSetManagement
    public static final byte DATA_SET_MANAGEMENT = 0x06;
    
    public static final byte READ_VERIFY_SECTORS_EXT = 0x42;    
    public static final byte READ_VERIFY_SECTORS = 0x40;
    
    /**
     * Same value as DEVICE_CONFIGURATION_COMMAND, so either name matches the same command byte.
     */
    public static final byte DEVICE_CONFIGURATION_IDENTIFY = (byte)0xB1;
    
    public static final byte SET_NATIVE_MAX_ADDRESS_EXT = 0x37;
    
    public static final byte FEATURE_DISABLE_READ_LOOKAHEAD = 0x55;
    public static final byte FEATURE_ENABLE_READ_LOOKAHEAD = (byte)0xAA;
    
    /**
     * Feature values sent with DEVICE_CONFIGURATION_COMMAND. DetermineDirection gives a direction
     * only to FEATURE_DCO_IDENTIFY and FEATURE_DCO_SET, so the DMA variants map to ddNone.
     */
    public final static byte FEATURE_DCO_IDENTIFY = (byte)0xC2; 
    public final static byte FEATURE_DCO_IDENTIFY_DMA = (byte)0xC4; 
    public final static byte FEATURE_DCO_SET = (byte)0xC3; 
    public final static byte FEATURE_DCO_SET_DMA = (byte)0xC5;
    
    public final static byte FEATURE_SMART_READ_DATA = (byte)0xD0;
    public static final byte FEATURE_SMART_READ_LOG = (byte)0xD5;
    public static final byte FEATURE_SMART_WRITE_LOG = (byte)0xD6;

    
    /************************************   Command categorizing   *************************************/
    
    private static final List<Byte> __DirectionInCommands = Arrays.asList(
        new Byte[] { IDENTIFY_DEVICE, READ_BUFFER, READ_LOG_EXT, READ_SECTORS, READ_SECTORS_EXT, TRUSTED_RECEIVE });
    
    /**
     * The arrays are wrapped as Lists so contains() can be used. A byte argument is autoboxed to
     * Byte and compared by value, so lookups match on the numeric command byte alone.
     */
    private static final List<Byte> __DirectionOutCommands = Arrays.asList(
        new Byte[] { SECURITY_DISABLE_PASSWORD, DOWNLOAD_MICROCODE, SECURITY_ERASE_UNIT, SECURITY_SET_PASSWORD, SECURITY_UNLOCK, DATA_SET_MANAGEMENT, TRUSTED_SEND, WRITE_BUFFER, WRITE_DMA, WRITE_DMA_EXT, WRITE_LOG_EXT, WRITE_MULTIPLE, WRITE_MULTIPLE_EXT, WRITE_MULTIPLE_FUA_EXT, WRITE_SECTORS, WRITE_SECTORS_EXT });
            
    private static final List<Byte> __Lba28Commands = Arrays.asList(
        new Byte[] { READ_NATIVE_MAX_ADDRESS, SET_NATIVE_MAX_ADDRESS, READ_DMA, READ_MULTIPLE, READ_SECTORS, READ_VERIFY_SECTORS, FLUSH_CACHE,
            WRITE_DMA, WRITE_MULTIPLE, WRITE_SECTORS });

    /**
     * Membership test in __Lba28Commands; any command not listed, including the EXT forms, returns
     * false.
     */
    public static boolean IsLba28(byte command) {
        return __Lba28Commands.contains(command);
    }
        
    public static DataDirection DetermineDirection(byte command, byte feature) {
        // Starts as ddNone, which is also the result for unlisted commands and for DCO or SMART
        // features not matched below.
        DataDirection result = DataDirection.ddNone;
        
        // DCO and SMART are checked before the lists so their feature byte decides. For example,
        // SMART_COMMAND with FEATURE_SMART_WRITE_LOG gives ddOut, while SMART_COMMAND with any
        // feature other than the three named gives ddNone.
        if(command == DEVICE_CONFIGURATION_COMMAND) {
            if(feature == FEATURE_DCO_IDENTIFY)
                result = DataDirection.ddIn;
            else if(feature == FEATURE_DCO_SET)
                result = DataDirection.ddOut;
        }
        else if(command == SMART_COMMAND) {
            if(feature == FEATURE_SMART_READ_DATA || feature == FEATURE_SMART_READ_LOG)
                result = DataDirection.ddIn;
            else if(feature == FEATURE_SMART_WRITE_LOG)
                result = DataDirection.ddOut;
        }
        else if(__DirectionInCommands.contains(command)) 
            result = DataDirection.ddIn;
        else if (__DirectionOutCommands.contains(command)) 
            result = DataDirection.ddOut;
        
        return result;
    }
}
