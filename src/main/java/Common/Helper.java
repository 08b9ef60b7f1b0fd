package Common;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Small shared routines: shell commands, sleeps, byte conversions and pattern fills.
 */
public final class Helper
{
    private Helper()
    {
    }

    /**
     * Runs the command with bash -c and returns what it printed, standard error included.
     */
    public static String RunShellCommand(String command)
    {
        try
        {
            Process process = new ProcessBuilder("/bin/bash", "-c", command)
                    .redirectErrorStream(true).start();
            try (InputStream output = process.getInputStream())
            {
                String result = new String(output.readAllBytes(), StandardCharsets.UTF_8);
                process.waitFor();
                return result;
            }
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
            return "";
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /**
     * Sleeps; an interrupt ends the sleep early and stays set on the thread.
     */
    public static void ThreadSleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    public static int ToUByte(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Two bytes, low byte first, as one word.
     */
    public static short ConvertToShort(byte[] bytes)
    {
        return (short)((ToUByte(bytes[1]) << 8) | ToUByte(bytes[0]));
    }

    /**
     * A word as two bytes, low byte first.
     */
    public static byte[] ConvertToBytes(short value)
    {
        return new byte[] { (byte)value, (byte)(value >> 8) };
    }

    public static void LoadNativeLibrary(String name)
    {
        System.loadLibrary(name);
    }

    /**
     * Repeats the pattern's bytes (hex digits, two a byte) over LBCount sectors; "0" gives zeros.
     */
    public static void FillByteDataWithPattern(byte[] data, String pattern, int LBCount, int sectorSize)
    {
        byte[] bytes = PatternBytes(pattern);
        int size = Math.min(data.length, LBCount * sectorSize);
        for (int i = 0; i < size; i++)
        {
            data[i] = bytes[i % bytes.length];
        }
    }

    public static void FillByteDataWithPattern(ByteBuffer data, String pattern, int LBCount, int sectorSize)
    {
        byte[] bytes = PatternBytes(pattern);
        int size = Math.min(data.capacity(), LBCount * sectorSize);
        for (int i = 0; i < size; i++)
        {
            data.put(i, bytes[i % bytes.length]);
        }
    }

    private static byte[] PatternBytes(String pattern)
    {
        String digits = (pattern.length() % 2 == 0) ? pattern : "0" + pattern;
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (byte)Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * Swaps the two bytes of each word, as ATA strings store them.
     */
    public static void SwapWordBytes(byte[] bytes)
    {
        for (int i = 0; i + 1 < bytes.length; i += 2)
        {
            byte first = bytes[i];
            bytes[i] = bytes[i + 1];
            bytes[i + 1] = first;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] ConvertToArray(List<T> list, Class<T> type)
    {
        return list.toArray((T[])Array.newInstance(type, list.size()));
    }
}
