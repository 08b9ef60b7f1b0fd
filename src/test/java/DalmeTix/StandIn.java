package DalmeTix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The stand-in host that stubs/host.sh sets up: disk n's settings, image and channel.
 */
final class StandIn
{
    static final int EMPTY_BASE_PORT = 0x1b0;
    static final int SECTORS = 4096;

    private StandIn()
    {
    }

    /**
     * base, alt, lba48, image, model, serial, firmware, unreadable LBAs.
     */
    static String[] Settings(int disk)
    {
        return System.getenv("PORTS_DISKS").split(";")[disk].split("\\|", -1);
    }

    static Path Image(int disk)
    {
        return Paths.get(Settings(disk)[3]);
    }

    static byte[] Sectors(int disk, long LBA, int count) throws IOException
    {
        byte[] image = Files.readAllBytes(Image(disk));
        byte[] result = new byte[count * 512];
        System.arraycopy(image, (int)LBA * 512, result, 0, result.length);
        return result;
    }

    /**
     * A channel on disk n's ports, whose master slot carries OS device id n (its SCSI host).
     */
    static HDDChannel Channel(ATAController controller, int disk, PortCommutation port, int index)
    {
        HDDChannel channel = new HDDChannel(controller, Integer.decode(Settings(disk)[0]),
                Integer.decode(Settings(disk)[1]), port, index);
        channel.SetMasterDevice(new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, disk));
        controller.Channels().add(channel);
        return channel;
    }

    /**
     * An IDE controller with a source port: channel 0 on disk a, channel 1 on disk b.
     */
    static HDDController Controller(int a, int b)
    {
        HDDController controller = new HDDController("IDE controller", "IDE", true);
        Channel(controller, a, PortCommutation.IDE, 0);
        Channel(controller, b, PortCommutation.IDE, 1);
        return controller;
    }

    static void SetGPIO(int line, boolean on) throws IOException
    {
        Files.writeString(Paths.get(String.format(DalmeTix.GPIO.GPIOMediator.VALUE_FILE_TEMPLATE, line)), on ? "1" : "0");
    }
}
