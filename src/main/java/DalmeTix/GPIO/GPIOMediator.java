/*
 * Reads and switches the unit's source and target power lines and reads the source write-protect
 * line, each through its sysfs value file. A single shared instance offers named getters and
 * setters, and each one maps a line number onto a private Read or Write. I/O failures are logged
 * and never reach the caller; a failed read counts as off.
 */
package DalmeTix.GPIO;

import Common.AtolaLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The unit's GPIO lines, through Linux's sysfs GPIO files: the source and target power and the
 * source write-protect switch. A line reads 1 when it is on.
 */
public final class GPIOMediator
{
    public static final int SOURCE_POWER_LINE = 20;
    public static final int TARGET_POWER_LINE = 21;
    public static final int WRITE_PROTECT_SOURCE_LINE = 22;
    public static final String VALUE_FILE_TEMPLATE = "/sys/class/gpio/gpio%d/value";

    private static final GPIOMediator __Instance = new GPIOMediator();

    private GPIOMediator()
    {
    }

    public static GPIOMediator Instance()
    {
        return __Instance;
    }

    public boolean SourceDevicePower() { return Read(SOURCE_POWER_LINE); }
    public boolean TargetDevicePower() { return Read(TARGET_POWER_LINE); }
    public boolean IsWriteProtectedSource() { return Read(WRITE_PROTECT_SOURCE_LINE); }
    public void SetSourceDevicePower(boolean value) { Write(SOURCE_POWER_LINE, value); }
    public void SetTargetDevicePower(boolean value) { Write(TARGET_POWER_LINE, value); }

    private static boolean Read(int line)
    {
        try
        {
            String value = Files.readString(Paths.get(String.format(VALUE_FILE_TEMPLATE, line)));
            // Trimming drops the trailing newline. Any content other than "1" reads as false.
            return value.trim().equals("1");
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
            // A line that cannot be read reports off, so the source then looks unpowered and not
            // write-protected.
            return false;
        }
    }

    private static void Write(int line, boolean value)
    {
        try
        {
            // Writes a single ASCII "1" or "0". If the write fails, the error is only logged.
            Files.write(Paths.get(String.format(VALUE_FILE_TEMPLATE, line)),
                    (value ? "1" : "0").getBytes(StandardCharsets.US_ASCII));
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }
}
