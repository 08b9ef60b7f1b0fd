/*
 * Drives HDDController, HDDChannel and ATADisk against the StandIn disks. It covers finding disks,
 * decoding identify data, verify limits at the disk's end, the security lock and erase sequence,
 * assorted channel commands, raw task-file commands with status emulation, and write-protect
 * filtering on the source channel. The erase test overwrites disk 1's image file. The
 * write-protect test switches the GPIO line and turns it off again in a finally block.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Channel jobs on the stand-in disks behind the ports (disk 0 LBA48, disk 1 LBA28 only).
 */
class ChannelJobsTest
{
    /**
     * Every command in these tests targets the master position.
     */
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;

    @Test
    void DiskIsFoundOnItsPortAndNotOnAnEmptyOne() throws Exception
    {
        // The test expects channels 0 and 1 with one master disk each, and no slave anywhere.
        HDDController controller = StandIn.Controller(0, 1);
        ATADisk source = controller.FindSourceDisk();
        assertNotNull(source);
        assertEquals(0, source.OSDeviceId());
        assertEquals('v', source.DeviceLetter());
        ATADisk second = controller.FindDisk(1);
        assertEquals(1, second.OSDeviceId());
        assertSame(controller.Channels().get(1), second.Channel());
        assertNull(controller.FindDisk(2), "no slave");

        HDDController empty = new HDDController("empty", "empty", true);
        // A channel on the empty port finds no disk, and a controller created with false as its
        // third argument has no source disk at all.
        empty.Channels().add(new HDDChannel(empty, StandIn.EMPTY_BASE_PORT, StandIn.EMPTY_BASE_PORT + 0x206, PortCommutation.IDE, 0));
        assertNull(empty.FindSourceDisk());
        assertNull(new HDDController("no source", "none", false).FindSourceDisk());
    }

    @Test
    void IdentityIsReadFromIdentifyData() throws Exception
    {
        HDDController controller = StandIn.Controller(0, 1);
        ATADisk lba48 = controller.FindSourceDisk();
        ATADisk lba28 = controller.FindDisk(1);
        String[] settings = StandIn.Settings(0);

        assertEquals(settings[4], lba48.Model());
        assertEquals(settings[5], lba48.SerialNumber());
        assertEquals(settings[6], lba48.FirmwareRevision());
        // The model string is in the order model, firmware, serial.
        assertEquals(settings[4] + ", " + settings[6] + ", " + settings[5], lba48.ToModelString());
        assertEquals(StandIn.SECTORS, lba48.SectorCount());
        assertEquals(StandIn.SECTORS, lba28.SectorCount());
        assertTrue(lba48.LBA48Supported());
        assertFalse(lba28.LBA48Supported());
        // Bit 0x0400 of identify word 83 is the 48-bit address feature bit. The disk that reports
        // it is the one with LBA48Supported true.
        assertEquals(0x0400, lba48.CommandSet83() & 0x0400);
        // Cylinders are the sector count divided by 16 heads × 63 sectors; for example, 100800
        // sectors gives 100 cylinders.
        assertEquals(StandIn.SECTORS / (16 * 63), lba48.CylinderCount());
        assertEquals(16, lba48.HeadCount());
        assertEquals(63, lba48.SectorsPerTrackCount());
        assertEquals(0x3F, lba48.UltraDMA() & 0x3F);
        assertFalse(lba48.IsLocked());

        // Disks built from the same identify data on separate controllers compare equal.
        assertEquals(lba48, StandIn.Controller(0, 1).FindSourceDisk());
        assertNotEquals(lba48, lba28);
    }

    @Test
    void VerifyPassesInsideTheDiskAndFailsPastItsEnd() throws Exception
    {
        HDDController controller = StandIn.Controller(0, 1);
        for (ATADisk disk : new ATADisk[] { controller.FindSourceDisk(), controller.FindDisk(1) })
        {
            // The last 600 sectors lie exactly inside the disk, so the verify passes.
            assertEquals(ATAResult.ataOk, disk.ReadVerify(MASTER, StandIn.SECTORS - 600, (short)600, 1000).Result());
            // 256 + 256 + 88 sectors: only the last chunk passes the end.
            assertEquals(ATAResult.ataERR, disk.ReadVerify(MASTER, StandIn.SECTORS - 599, (short)600, 1000).Result());
            assertEquals(ATAResult.ataOk, disk.VerifySectors(MASTER, 0, (short)256).Result());
        }
    }

    @Test
    void SecurityEraseZeroesTheDiskAndRefusesAWrongPassword() throws Exception
    {
        HDDChannel channel = (HDDChannel)StandIn.Controller(0, 1).Channels().get(1);
        // Filling the image with 0xA5 makes an erase visible as all zeros.
        byte[] filled = new byte[StandIn.SECTORS * 512];
        Arrays.fill(filled, (byte)0xA5);
        Files.write(StandIn.Image(1), filled);

        assertEquals(ATAResult.ataOk, channel.SecurityLock(MASTER, "right", false, false));
        // A new ATADisk is built from fresh identify data so that it reflects the lock just set.
        ATADisk disk = new ATADisk(channel, MASTER, 1, channel.IdentifyDevice(MASTER, 0).DeviceInfo());
        assertTrue(disk.IsLocked());
        assertEquals(ATAResult.ataOk, channel.SecurityErasePrepare(MASTER));
        assertEquals(ATAResult.ataERR, channel.SecurityEraseUnit(MASTER, "wrong", false));
        // The failed erase with the wrong password uses up the prepare, so the right password
        // fails too and the image stays unchanged.
        assertEquals(ATAResult.ataERR, channel.SecurityEraseUnit(MASTER, "right", false), "erase needs a prepare just before");
        assertArrayEquals(filled, Files.readAllBytes(StandIn.Image(1)));

        // Succeeds without a separate prepare call and leaves the whole image zero.
        assertEquals(ATAResult.ataOk, channel.PerformSecurityErase(MASTER, "right", false));
        assertArrayEquals(new byte[filled.length], Files.readAllBytes(StandIn.Image(1)));
    }

    @Test
    void OtherChannelCommands() throws Exception
    {
        HDDController controller = StandIn.Controller(0, 1);
        HDDChannel channel = (HDDChannel)controller.Channels().get(0);
        channel.InitChannel(MASTER);
        channel.TurnOnIRQ();
        assertEquals(ATAResult.ataOk, channel.SpinDown(MASTER, 1000));
        assertEquals(ATAResult.ataOk, channel.SetReadLookAhead(MASTER, false));
        assertEquals(ATAResult.ataOk, channel.SetReadLookAhead(MASTER, true));

        ATAResultWithData readLong = channel.ReadLong28(5, 1000);
        assertEquals(ATAResult.ataOk, readLong.Result());
        // READ LONG of LBA 5 returns the same bytes as sector 5 of disk 0.
        assertArrayEquals(StandIn.Sectors(0, 5, 1), readLong.Data());
        // 0x10000000 is 2^28, the first LBA that 28 bits cannot hold, so the command fails.
        assertEquals(ATAResult.ataERR, channel.ReadLong28(0x10000000L, 1000).Result());

        channel.Reset(MASTER);
        channel.HardReset();
        assertEquals(ATAIdentifyStatus.idsDiskDetected, channel.IdentifyDevice(MASTER, 0).Status());
        assertTrue(channel.IsDiskAttached());
        // A channel on the empty port reports no disk.
        assertFalse(new HDDChannel(controller, StandIn.EMPTY_BASE_PORT, 0x3b6, PortCommutation.IDE, 2).IsDiskAttached());

        HDDChannel ahci = StandIn.Channel(new HDDController("SATA", "SATA", true), 0, PortCommutation.SATA, 1);
        ahci.SetAHCIModeEnabled();
        ahci.HardReset();
        // After a hard reset in AHCI mode, the test expects "adapter" in host1's host_reset file.
        assertEquals("adapter", Files.readString(Paths.get("/sys/class/scsi_host/host1/host_reset")).trim());
    }

    @Test
    void RawCommandsStatusAndEmulation() throws Exception
    {
        HDDChannel channel = (HDDChannel)StandIn.Controller(0, 1).Channels().get(0);
        ATARegisters identify = new ATARegisters();
        identify.Set(IDERegister.ir6, HDDChannel.MASTER_SELECTION_CODE);
        identify.Set(IDERegister.ir7, ATACommands.IDENTIFY_DEVICE);
        // IDENTIFY with the master selection code is expected to return one 512-byte block.
        ATAResultWithData result = channel.ProcessATACommand(identify, null, DataDirection.ddIn, 1000, 512);
        assertEquals(ATAResult.ataOk, result.Result());
        assertEquals(512, result.Data().length);

        ATARegisters unknown = new ATARegisters();
        unknown.Set(IDERegister.ir6, HDDChannel.MASTER_SELECTION_CODE);
        unknown.Set(IDERegister.ir7, (byte)0x99);
        // An opcode the disk does not know fails, and the error bit is then set in the status.
        assertEquals(ATAResult.ataERR, channel.ProcessATACommand(unknown, null, DataDirection.ddNone, 1000, 0).Result());
        assertTrue(channel.ReadStatus(MASTER).error);

        channel.WriteB(IDERegister.irAlt, (byte)0x04); // SRST holds the disk busy
        assertTrue(channel.ReadStatusImmediate(MASTER).busy);
        // While SRST holds the disk busy, a 50 ms wait times out.
        assertEquals(ATAResult.ataRDYTimeout, channel.WaitRDY(MASTER, 50));
        channel.AbortCurrentOperation();
        // The abort ends the wait with ataUserAborted and is used up, so IsAborted reads false
        // afterwards.
        assertEquals(ATAResult.ataUserAborted, channel.WaitRDY(MASTER, 5000));
        assertFalse(channel.IsAborted());
        channel.WriteB(IDERegister.irAlt, (byte)0);
        assertEquals(ATAResult.ataOk, channel.WaitRDY(MASTER, 1000));

        channel.EmulateError((byte)0x40);
        channel.EmulateBusy();
        // The emulated busy flag and error bit 0x40 show up in the monitor status.
        ATAStatus emulated = channel.GetStatusForMonitor(MASTER);
        assertTrue(emulated.busy);
        assertEquals(0x40, emulated.errorRegister & 0x40);
        Thread.sleep(ATAChannel.STATUS_MONITOR_REREAD_INTERVAL + 5);
        // Once STATUS_MONITOR_REREAD_INTERVAL has passed, the monitor reads the real status and
        // the emulation is gone.
        ATAStatus next = channel.GetStatusForMonitor(MASTER);
        assertFalse(next.busy);
        assertEquals(0, next.errorRegister & 0x40);
    }

    @Test
    void WriteProtectedSourceRefusesAllButReads() throws Exception
    {
        HDDController controller = new HDDController("SATA controller", "SATA", true);
        HDDChannel source = StandIn.Channel(controller, 0, PortCommutation.SATA, 0);
        HDDChannel target = StandIn.Channel(controller, 2, PortCommutation.SATA, 1);
        ATARegisters noLookAhead = new ATARegisters();
        noLookAhead.Set(IDERegister.ir6, HDDChannel.MASTER_SELECTION_CODE);
        // SET FEATURES with feature 0x02 is a command that IsAnyReadCommand does not count as a
        // read.
        noLookAhead.Set(IDERegister.ir1, (byte)0x02);
        noLookAhead.Set(IDERegister.ir7, ATACommands.SET_FEATURES);

        StandIn.SetGPIO(GPIOMediator.WRITE_PROTECT_SOURCE_LINE, true);
        try
        {
            // With the line on, the source refuses this command and the security lock, while
            // identify and turning read look-ahead on still pass. The target channel is not
            // affected.
            assertEquals(ATAResult.ataERR, source.ProcessATACommand(noLookAhead, null, DataDirection.ddNone, 1000, 0).Result());
            assertEquals(ATAResult.ataERR, source.SecurityLock(MASTER, "pw", false, false));
            assertEquals(ATAIdentifyStatus.idsDiskDetected, source.IdentifyDevice(MASTER, 0).Status());
            assertEquals(ATAResult.ataOk, source.SetReadLookAhead(MASTER, true));
            assertEquals(ATAResult.ataOk, target.ProcessATACommand(noLookAhead, null, DataDirection.ddNone, 1000, 0).Result());
        }
        finally
        {
            StandIn.SetGPIO(GPIOMediator.WRITE_PROTECT_SOURCE_LINE, false);
        }
        // Once the line is off, the same command passes on the source.
        assertEquals(ATAResult.ataOk, source.ProcessATACommand(noLookAhead, null, DataDirection.ddNone, 1000, 0).Result());
    }
}
