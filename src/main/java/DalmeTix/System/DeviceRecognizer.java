package DalmeTix.System;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Tells which kind of unit this program runs on, from its DMI product name.
 */
public final class DeviceRecognizer
{
    public static final String PRODUCT_NAME_FILE = "/sys/class/dmi/id/product_name";
    private static final String FORENSIC_UNIT_WORD = "Forensic";

    private DeviceRecognizer()
    {
    }

    public static boolean IsForensicUnit()
    {
        try
        {
            return Files.readString(Paths.get(PRODUCT_NAME_FILE)).contains(FORENSIC_UNIT_WORD);
        }
        catch (IOException ex)
        {
            return false;
        }
    }
}
