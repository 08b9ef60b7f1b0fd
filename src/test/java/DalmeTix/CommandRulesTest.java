/*
 * Checks the command rules in ATACommands and HDDChannel. These cover the data direction by
 * opcode, and by feature for DCO and SMART; which opcodes count as 28-bit; how IsAnyReadCommand
 * tells reads from writes, including cases that depend on the feature or another register; and how
 * 28- and 48-bit LBAs go into task-file registers and come back out.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import org.junit.jupiter.api.Test;

/**
 * How commands are classified and how LBAs go into the task file registers.
 */
class CommandRulesTest
{
    @Test
    void DirectionFollowsTheCommandAndForDcoAndSmartTheFeature()
    {
        assertEquals(DataDirection.ddIn, ATACommands.DetermineDirection(ATACommands.IDENTIFY_DEVICE, (byte)0));
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection(ATACommands.SECURITY_ERASE_UNIT, (byte)0));
        assertEquals(DataDirection.ddNone, ATACommands.DetermineDirection(ATACommands.READ_VERIFY_SECTORS, (byte)0));
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection(ATACommands.DOWNLOAD_MICROCODE, (byte)0));
        assertEquals(DataDirection.ddIn, ATACommands.DetermineDirection(ATACommands.DEVICE_CONFIGURATION_COMMAND, ATACommands.FEATURE_DCO_IDENTIFY));
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection(ATACommands.DEVICE_CONFIGURATION_COMMAND, ATACommands.FEATURE_DCO_SET));
        // Unlike the identify feature, the DCO identify-DMA feature is expected to give ddNone.
        assertEquals(DataDirection.ddNone, ATACommands.DetermineDirection(ATACommands.DEVICE_CONFIGURATION_COMMAND, ATACommands.FEATURE_DCO_IDENTIFY_DMA));
        assertEquals(DataDirection.ddIn, ATACommands.DetermineDirection(ATACommands.SMART_COMMAND, ATACommands.FEATURE_SMART_READ_LOG));
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection(ATACommands.SMART_COMMAND, ATACommands.FEATURE_SMART_WRITE_LOG));
        // A SMART feature that is neither log read nor log write, such as 0xDA, gives ddNone.
        assertEquals(DataDirection.ddNone, ATACommands.DetermineDirection(ATACommands.SMART_COMMAND, (byte)0xDA));
    }

    @Test
    void OnlyListedCommandsAreLba28()
    {
        assertTrue(ATACommands.IsLba28(ATACommands.READ_SECTORS));
        assertTrue(ATACommands.IsLba28(ATACommands.WRITE_DMA));
        assertFalse(ATACommands.IsLba28(ATACommands.READ_SECTORS_EXT));
        assertFalse(ATACommands.IsLba28(ATACommands.READ_VERIFY_SECTORS_EXT));
    }

    /**
     * Puts the feature in ir1 and the opcode in ir7 and leaves the other registers untouched.
     */
    private static ATARegisters Command(int command, int feature)
    {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, (byte)feature);
        regs.Set(IDERegister.ir7, (byte)command);
        return regs;
    }

    @Test
    void ReadCommandsAreToldFromWrites()
    {
        HDDChannel channel = new HDDChannel(new HDDController("IDE", "IDE", true), PortCommutation.IDE);

        // A command counts as a read whether or not it moves data; 0x42 passes with ddNone.
        assertTrue(channel.IsAnyReadCommand(Command(0x20, 0), DataDirection.ddIn));
        assertTrue(channel.IsAnyReadCommand(Command(0x42, 0), DataDirection.ddNone));
        assertFalse(channel.IsAnyReadCommand(Command(0x30, 0), DataDirection.ddOut));
        assertFalse(channel.IsAnyReadCommand(Command(0xF4, 0), DataDirection.ddOut));
        // For opcode 0xEF the answer depends on the feature: 0xAA and 0x03 count as reads, 0x02
        // does not. Feature 0x03 does not turn opcode 0x30 into a read.
        assertTrue(channel.IsAnyReadCommand(Command(0xEF, 0xAA), DataDirection.ddNone));
        assertFalse(channel.IsAnyReadCommand(Command(0xEF, 0x02), DataDirection.ddNone));
        assertTrue(channel.IsAnyReadCommand(Command(0xEF, 0x03), DataDirection.ddNone));
        assertFalse(channel.IsAnyReadCommand(Command(0x30, 0x03), DataDirection.ddOut));
        // For opcode 0xB1, feature 0xC2 counts as a read and 0xC3 does not.
        assertTrue(channel.IsAnyReadCommand(Command(0xB1, 0xC2), DataDirection.ddIn));
        assertFalse(channel.IsAnyReadCommand(Command(0xB1, 0xC3), DataDirection.ddOut));

        // For opcode 0xF9 the answer depends on ir2: 0 counts as a read, 1 does not.
        ATARegisters setMax = Command(0xF9, 0);
        setMax.Set(IDERegister.ir2, (byte)0);
        assertTrue(channel.IsAnyReadCommand(setMax, DataDirection.ddNone));
        setMax.Set(IDERegister.ir2, (byte)1);
        assertFalse(channel.IsAnyReadCommand(setMax, DataDirection.ddNone));

        // For opcode 0x3F the answer depends on ir3: 0xBE counts as a read even with ddOut, and
        // 0x80 does not.
        ATARegisters writeLog = Command(0x3F, 0);
        writeLog.Set(IDERegister.ir3, (byte)0xBE);
        assertTrue(channel.IsAnyReadCommand(writeLog, DataDirection.ddOut));
        writeLog.Set(IDERegister.ir3, (byte)0x80);
        assertFalse(channel.IsAnyReadCommand(writeLog, DataDirection.ddOut));
    }

    @Test
    void LbaIsPackedIntoRegistersAndBack()
    {
        ATARegisters regs = new ATARegisters();
        // 0x0ABCDEF1 is split into ir3 = 0xF1, ir4 = 0xDE and ir5 = 0xBC, and the top nibble 0xA
        // goes into the low nibble of ir6.
        HDDChannel.PutLBA28ToRegisters(regs, 0x0ABCDEF1L, ATADeviceLocation.dlSlave);
        assertEquals((byte)0xF1, regs.Get(IDERegister.ir3));
        assertEquals((byte)0xDE, regs.Get(IDERegister.ir4));
        assertEquals((byte)0xBC, regs.Get(IDERegister.ir5));
        assertEquals((byte)0xEA, regs.Get(IDERegister.ir6));
        assertEquals(0x0ABCDEF1L, HDDChannel.GetLBA28FromRegisters(regs));
        // The mask has bits 3 to 6 set, matching the four registers just written.
        assertEquals(0b1111000, regs.GetRegMask());

        // The 48-bit LBA is written in two halves. registers0 holds the upper 24 bits (0x123456)
        // and registers1 the lower 24 (0x789ABC), and the read-back returns whichever half was
        // written last.
        HDDChannel.putLBA48TORegisters0(regs, 0x123456789ABCL, ATADeviceLocation.dlMaster);
        assertEquals(0x123456L, HDDChannel.GetLBA48FromRegisters(regs));
        HDDChannel.putLBA48TORegisters1(regs, 0x123456789ABCL, ATADeviceLocation.dlMaster);
        assertEquals(0x789ABCL, HDDChannel.GetLBA48FromRegisters(regs));

        // A null device location is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> HDDChannel.PutLBA28ToRegisters(regs, 1, null));
    }
}
