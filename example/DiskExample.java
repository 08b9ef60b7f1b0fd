/*
 * Builds an IDE controller with two channels, each given an unknown device as master, then looks
 * for disks on it. With the source disk found, it prints the disk's identity, writes a 512-byte
 * sector filled with 0x5A, reads that sector back and compares the bytes, verifies a range from
 * LBA 0, and stops the disk. Exit status 1 means no source disk was found.
 */
import DalmeTix.ATADisk;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;
import DalmeTix.Enums.IOMode;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.SCSIResultWithData;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.util.Arrays;

/**
 * Finds the disk on the primary IDE channel, prints its identity, writes a sector, reads it back
 * and verifies a range. Run it as the README says.
 */
public class DiskExample
{
    public static void main(String[] args) throws Exception
    {
        HDDController controller = new HDDController("IDE controller", "IDE", true);
        // Each pair holds the legacy ATA command-block and control-block base ports, primary
        // channel first and secondary second; the row index is also passed as the channel number.
        int[][] ports = { { 0x1F0, 0x3F6 }, { 0x170, 0x376 } };
        for (int i = 0; i < ports.length; i++)
        {
            HDDChannel channel = new HDDChannel(controller, ports[i][0], ports[i][1], PortCommutation.IDE, i);
            // The master of channel i is SCSI host i in Linux.
            channel.SetMasterDevice(new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, i));
            controller.Channels().add(channel);
        }

        // A null result here only prints a message, and the run goes on to the source disk.
        if (controller.FindDisk(2) == null)
        {
            System.out.println("Primary slave: no disk found");
        }
        ATADisk disk = controller.FindSourceDisk();
        if (disk == null)
        {
            System.out.println("Source port: no disk found");
            // Exiting here keeps every later line from seeing a null disk.
            System.exit(1);
        }
        // Installs the found disk as the master device of its own channel.
        disk.Channel().SetMasterDevice(disk);
        System.out.println("Source disk: " + disk.Model() + ", serial " + disk.SerialNumber()
                + ", " + disk.SectorCount() + " sectors, /dev/sd" + disk.DeviceLetter());

        byte[] sector = new byte[512];
        // A fixed byte value lets the read-back comparison show whether the sector really holds
        // what was written.
        Arrays.fill(sector, (byte)0x5A);
        SCSIResultWithData written = disk.WriteSectors(sector, 1, 1, 512);
        System.out.println("Write LBA 1: " + written.SCSIResult() + ", " + written.BytesProcessed() + " bytes");

        CopyBuffer read = disk.ReadSectors(1, 1, 512, IOMode.Standard, ATADisk.DEFAULT_TIMEOUT);
        byte[] back = new byte[512];
        // An absolute bulk get copies 512 bytes from index 0 and leaves the buffer's position
        // unchanged.
        read.ByteBuffer().get(0, back);
        // Free only sets the free flag, and a buffer's result is reset only when a later Allocate
        // takes it again, so reading the result on the next line still works.
        CopyBufferManager.Instance().Free(read);
        System.out.println("Read LBA 1: " + read.Result().SCSIResult() + ", same bytes: " + Arrays.equals(sector, back));

        ATAResultWithData verified = disk.ReadVerify(ATADeviceLocation.dlMaster, 0, (short)1000, 10000);
        System.out.println("Verify LBA 0-999: " + verified.Result() + " in " + verified.Time() + " us");

        disk.Stop();
        System.exit(0);
    }
}
