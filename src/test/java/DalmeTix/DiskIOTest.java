/*
 * Exercises ATADisk on the disk that StandIn.Controller(0, 1) finds on its source port, checking
 * results both through the disk's own calls and by reading the backing image file with
 * StandIn.Sectors. The tests cover Linux registration and handle reuse, the several write and read
 * overloads, error and abort results, power checks driven through a GPIO line, read-ahead into the
 * cache, and PatternBuffer fills. Most CopyBuffers taken from CopyBufferManager are returned
 * through Bytes, so the shared pool isn't drained between tests, and each test ends with
 * disk.Stop().
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.ReadingState;
import DalmeTix.GPIO.GPIOMediator;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.FillType;
import Common.Enums.SCSIResult;

import dalmetix.Enums.ATADeviceLocation;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The disk found on the stand-in's source port (disk 0, unreadable LBA 100), read
 * and written through its Linux device.
 */
class DiskIOTest
{
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    private static final int TIMEOUT = 5000;

    /**
     * Copies the first count bytes with an absolute bulk get, so the buffer's position is not
     * moved, then frees the buffer to the pool; the caller must not touch the buffer after this
     * returns.
     */
    private static byte[] Bytes(CopyBuffer buffer, int count)
    {
        byte[] result = new byte[count];
        buffer.ByteBuffer().get(0, result);
        CopyBufferManager.Instance().Free(buffer);
        return result;
    }

    /**
     * Seeding Random with count makes each size produce the same bytes on every run, so a failure
     * can be reproduced.
     */
    private static byte[] Random(int count)
    {
        byte[] result = new byte[count];
        new Random(count).nextBytes(result);
        return result;
    }

    @Test
    void DiskIsRegisteredInLinuxAndOpened() throws Exception
    {
        ATADisk disk = StandIn.Controller(0, 1).FindSourceDisk();
        // The sysfs scan file takes channel, target and LUN; after the disk is found, host0's file
        // holds "0 0 0".
        assertEquals("0 0 0", Files.readString(Paths.get("/sys/class/scsi_host/host0/scan")).trim());
        assertEquals('v', disk.DeviceLetter());
        assertTrue(disk.IsRegisteredInOS());
        int handle = disk.OpenDevice(true, true);
        assertTrue(handle > 0);
        // A second open while a handle is held returns that same handle, and after Close the disk
        // reports -1 as its handle.
        assertEquals(handle, disk.OpenDevice(true, true));
        disk.Close(handle);
        assertEquals(-1, disk.DeviceHandle());

        disk.UnregisterFromLinux();
        // Unregistering writes 1 to the SCSI device's sysfs delete file and leaves the device
        // letter as '-' until RegisterInLinux restores 'v'.
        assertEquals("1", Files.readString(Paths.get("/sys/class/scsi_device/0:0:0:0/device/delete")).trim());
        assertEquals('-', disk.DeviceLetter());
        disk.RegisterInLinux();
        assertEquals('v', disk.DeviceLetter());
        disk.Stop();
    }

    @Test
    void SectorsAreWrittenAndReadBack() throws Exception
    {
        ATADisk disk = StandIn.Controller(0, 1).FindSourceDisk();
        byte[] data = Random(4 * 512);
        // The image is read directly so that the readback below is not compared only with the
        // disk's own output.
        assertEquals(SCSIResult.scsiOk, disk.WriteSectors(data, 10, 4, 512).SCSIResult());
        assertArrayEquals(data, StandIn.Sectors(0, 10, 4));
        CopyBuffer read = disk.ReadSectors(10, 4, 512, IOMode.Standard, TIMEOUT);
        assertEquals(SCSIResult.scsiOk, read.Result().SCSIResult());
        assertEquals(4 * 512, read.Result().BytesProcessed());
        assertArrayEquals(data, Bytes(read, data.length));

        CopyBuffer toWrite = CopyBufferManager.Instance().Allocate();
        byte[] other = Random(2 * 512);
        toWrite.ByteBuffer().put(0, other);
        // The CopyBuffer overload writes 2 sectors at LBA 20 taken from the start of the buffer,
        // which is freed right after.
        assertEquals(SCSIResult.scsiOk, disk.WriteSectors(toWrite, (byte)0, MASTER, 20, 2, (byte)0, 512).SCSIResult());
        CopyBufferManager.Instance().Free(toWrite);
        assertArrayEquals(other, StandIn.Sectors(0, 20, 2));
        assertArrayEquals(other, Bytes(disk.ReadSectorsIgnoringDiskMode(20, 2, IOMode.Hard, TIMEOUT), other.length));
        assertArrayEquals(other, Bytes(disk.ReadSectors(20, 2, 512, IOMode.Hard, TIMEOUT, false, true), other.length));

        // LBAs 96–103 include unreadable LBA 100, so this 8-sector read reports scsiError.
        CopyBuffer unreadable = disk.ReadSectors(96, 8, 512, IOMode.Standard, TIMEOUT);
        assertEquals(SCSIResult.scsiError, unreadable.Result().SCSIResult());
        CopyBufferManager.Instance().Free(unreadable);

        // An abort requested while idle hits the next operation: that read returns scsiAborted,
        // the flag is cleared afterwards, and a repeat read of LBAs 10–13 succeeds with the device
        // letter unchanged.
        disk.AbortCurrentOperation();
        assertEquals(SCSIResult.scsiAborted, disk.ReadSectors(10, 4, 512, IOMode.Standard, TIMEOUT).Result().SCSIResult());
        assertFalse(disk.IsAborted());
        assertEquals('v', disk.DeviceLetter());
        assertArrayEquals(data, Bytes(disk.ReadSectors(10, 4, 512, IOMode.Standard, TIMEOUT), data.length));
        // Closing the handle means the writes below must reopen the device path, which is renamed
        // before they run.
        disk.Close(disk.DeviceHandle());
        Path device = Paths.get("/dev/sdv");
        Path aside = Paths.get("/dev/sdv.aside");
        Files.move(device, aside); // opening retries, so the writes are still running when aborted
        CopyBuffer abortedWrite = CopyBufferManager.Instance().Allocate();
        try
        {
            disk.AbortCurrentOperation();
            assertEquals(SCSIResult.scsiAborted, disk.WriteSectors(data, 30, 4, 512).SCSIResult());
            disk.AbortCurrentOperation();
            assertEquals(SCSIResult.scsiAborted, disk.WriteSectors(abortedWrite, (byte)0, MASTER, 40, 4, (byte)0, 512).SCSIResult());
        }
        finally
        {
            // Restored in finally so a failing assertion doesn't leave the device node renamed for
            // later tests.
            Files.move(aside, device);
        }
        // Each aborted write consumed its own abort request, so the flag is clear and a normal
        // write succeeds again once the node is back.
        assertFalse(disk.IsAborted());
        assertEquals(SCSIResult.scsiOk, disk.WriteSectors(data, 10, 4, 512).SCSIResult());
        CopyBufferManager.Instance().Free(abortedWrite);

        // With the source power line driven low, GetPowerOnChannel reports sourcePowerOff and
        // CheckPowerTwice fails; SetPower(true) brings both back.
        StandIn.SetGPIO(GPIOMediator.SOURCE_POWER_LINE, false);
        assertEquals(SCSIResult.sourcePowerOff, disk.GetPowerOnChannel());
        assertFalse(disk.CheckPowerTwice());
        disk.SetPower(true);
        assertEquals(SCSIResult.scsiOk, disk.GetPowerOnChannel());
        assertTrue(disk.CheckPowerTwice());
        disk.Stop();
    }

    @Test
    void PlannedBlockIsReadAheadAndTakenFromTheCacheOnce() throws Exception
    {
        ATADisk disk = StandIn.Controller(0, 1).FindSourceDisk();
        byte[] before = StandIn.Sectors(0, 200, 8);
        // Planning LBAs 200–207 returns false here; after the foreground read of 192–199, the wait
        // reports Finished once the planned block has been read.
        assertFalse(disk.PlanReadingInCache(false, MASTER, 200, 8, 512, IOMode.Standard, TIMEOUT, false));
        CopyBufferManager.Instance().Free(disk.ReadSectors(192, 8, 512, IOMode.Standard, TIMEOUT));
        assertEquals(ReadingState.Finished, disk.WaitReadingWithRarePowerChecks());

        disk.WriteSectors(new byte[8 * 512], 200, 8, 512); // changes the disk behind the cache
        // The read still returns the bytes from before the zeroing write, so it was served from
        // the cache.
        assertArrayEquals(before, Bytes(disk.ReadSectors(200, 8, 512, IOMode.Standard, TIMEOUT), before.length));

        // The second take of block 208 returns null, so a cached block is handed out once only.
        disk.SetLastReadResult(SCSIResult.scsiOk);
        disk.PlanReadingInCache(true, MASTER, 208, 8, 512, IOMode.Standard, TIMEOUT, false);
        assertEquals(ReadingState.Finished, disk.WaitReadingWithRarePowerChecks());
        BlockOfSectors block = new BlockOfSectors(208, 8);
        assertArrayEquals(StandIn.Sectors(0, 208, 8), Bytes(disk.TakeBlockFromReadCache(block), 8 * 512));
        assertNull(disk.TakeBlockFromReadCache(block));

        disk.PlanReadingInCache(true, MASTER, 216, 8, 512, IOMode.Standard, TIMEOUT, false);
        disk.WaitReadingWithRarePowerChecks();
        // ClearCaches discards the finished read-ahead of LBAs 216–223, so the take below finds
        // nothing.
        disk.ClearCaches();
        assertNull(disk.TakeBlockFromReadCache(new BlockOfSectors(216, 8)));
        disk.Stop();
    }

    @Test
    void PatternBufferIsFilledWrittenAndCleared() throws Exception
    {
        PatternBuffer pattern = new PatternBuffer(512);
        pattern.SetPatternType(FillType.Pattern, "5A");
        byte[] sectors = new byte[2 * 512];
        Arrays.fill(sectors, (byte)0x5A);
        // The expected sectors are built with Arrays.fill rather than from the pattern buffer, so
        // the comparison doesn't depend on PatternBuffer's own output.
        pattern.Fill(0, sectors);
        ATADisk disk = StandIn.Controller(0, 1).FindSourceDisk();
        disk.WriteSectors(pattern.Buffer(), (byte)0, MASTER, 300, 2, (byte)0, 512);
        assertArrayEquals(sectors, StandIn.Sectors(0, 300, 2));

        // Only ByteData is edited here, so CopyByteDataToByteBuffer has to run before byte 511 of
        // the ByteBuffer shows 0x33.
        Arrays.fill(pattern.Buffer().ByteData(), 0, 512, (byte)0x33);
        pattern.CopyByteDataToByteBuffer();
        assertEquals(0x33, pattern.Buffer().ByteBuffer().get(511));
        // After Clear the ByteBuffer has 2097152 bytes (2 MiB) remaining and reads zero at offset
        // 1000, well past the edited first 512 bytes.
        pattern.Clear();
        ByteBuffer cleared = pattern.Buffer().ByteBuffer();
        assertEquals(2097152, cleared.remaining());
        assertEquals(0, cleared.get(1000));
        disk.Stop();
    }
}
