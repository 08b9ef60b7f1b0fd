/*
 * Tests SerialPortMediator over a pty pair whose device end is named by the SERIAL_DEVICE_END
 * environment variable. It checks that construction fails when the default port is missing, that
 * text and raw bytes written to the link reach the device end, and that bytes from the device end
 * reach Read and ReadBytes after the receive callback. It also checks that writes made while the
 * GPIO write-protect line is on never arrive, and that Close ends the reader thread. The test
 * writes the sysfs GPIO value file directly.
 */
package ComPort;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.GPIO.GPIOMediator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The serial link over the stand-in pty pair; the device's end is SERIAL_DEVICE_END.
 */
class SerialLinkTest
{
    /**
     * The mediator's callback releases this semaphore, so the test can wait for incoming data.
     */
    private final Semaphore __Received = new Semaphore(0);

    /**
     * Loops because a single read may return fewer bytes than were asked for.
     */
    private static byte[] Take(FileInputStream device, int count) throws Exception
    {
        byte[] result = new byte[count];
        for (int i = 0; i < count; )
        {
            i += device.read(result, i, count - i);
        }
        return result;
    }

    /**
     * The reader is found by its thread name, "SerialPortReader".
     */
    private static boolean ReaderAlive()
    {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("SerialPortReader") && thread.isAlive());
    }

    private static void SetWriteProtect(boolean on) throws Exception
    {
        Files.writeString(Paths.get(String.format(GPIOMediator.VALUE_FILE_TEMPLATE,
                GPIOMediator.WRITE_PROTECT_SOURCE_LINE)), on ? "1" : "0");
    }

    @Test
    void BytesGoBothWaysOverTheLink() throws Exception
    {
        Path port = Paths.get(SerialPortMediator.DEFAULT_PORT);
        Path aside = Paths.get(SerialPortMediator.DEFAULT_PORT + ".aside");
        // Moving the port aside makes the constructor fail; the finally block puts it back for the
        // rest of the test.
        Files.move(port, aside);
        try
        {
            assertThrows(SerialPortException.class, () -> new SerialPortMediator(__Received::release));
        }
        finally
        {
            Files.move(aside, port);
        }

        SerialPortMediator link = new SerialPortMediator(__Received::release);
        link.SetBaudRate(57600);
        assertEquals(57600, link.BaudRate());
        link.Open();
        link.Open(); // a second Open leaves one reader taking bytes
        try (FileInputStream fromLink = new FileInputStream(System.getenv("SERIAL_DEVICE_END"));
             FileOutputStream toLink = new FileOutputStream(System.getenv("SERIAL_DEVICE_END")))
        {
            link.Write("ping");
            assertEquals("ping", new String(Take(fromLink, 4), StandardCharsets.US_ASCII));
            link.WriteBytes(new byte[] { 0, (byte)0xFF, 10, 13 });
            assertArrayEquals(new byte[] { 0, (byte)0xFF, 10, 13 }, Take(fromLink, 4));

            toLink.write("pong".getBytes(StandardCharsets.US_ASCII));
            // Waits up to 5 seconds for the callback before reading what arrived.
            assertTrue(__Received.tryAcquire(5, TimeUnit.SECONDS));
            assertEquals("pong", link.Read());
            toLink.write(new byte[] { 1, 2, (byte)0x80 });
            assertArrayEquals(new byte[] { 1, 2, (byte)0x80 }, link.ReadBytes(300));

            // The two writes inside this block happen while the line is on; the finally block
            // turns it off even if they throw.
            SetWriteProtect(true);
            try
            {
                link.Write("dropped");
                link.WriteBytes(new byte[] { 1 });
            }
            finally
            {
                SetWriteProtect(false);
            }
            link.Write("!");
            // The next byte at the device end is '!', which shows that neither write made during
            // write-protect reached it.
            assertEquals('!', fromLink.read());
        }
        link.Close();
        // The pause gives the reader thread time to end before the check.
        Thread.sleep(200);
        assertFalse(ReaderAlive());
    }
}
