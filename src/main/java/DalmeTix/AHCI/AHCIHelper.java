package DalmeTix.AHCI;

import Common.Helper;

/**
 * Resets the SATA link of an AHCI port.
 */
public class AHCIHelper
{
    /**
     * The first and second AHCI ports are SCSI hosts 0 and 1.
     */
    private static final String HOST_RESET_COMMAND = "echo adapter > /sys/class/scsi_host/host%d/host_reset";

    public void HardReset(boolean secondChannel)
    {
        Helper.RunShellCommand(String.format(HOST_RESET_COMMAND, secondChannel ? 1 : 0));
    }
}
