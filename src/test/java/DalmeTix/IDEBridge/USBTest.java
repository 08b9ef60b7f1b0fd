package DalmeTix.IDEBridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Transfers through USB.Instance() against the loopback stand-in libIDEBridge.
 */
class USBTest
{
    private static final int TIMEOUT = 1000;

    @Test
    void TransfersGoThroughTheBridge()
    {
        USB usb = USB.Instance();
        assertTrue(usb.USBReset());

        // Bulk, byte[] form: a write comes back from the read endpoint, in order.
        byte[] sent = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        assertEquals(10, usb.Write(sent, sent.length, TIMEOUT));
        byte[] received = new byte[16];
        assertEquals(4, usb.Read(received, 4, TIMEOUT));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(received, 4));
        assertEquals(6, usb.Read(received, received.length, TIMEOUT));
        assertArrayEquals(new byte[] { 5, 6, 7, 8, 9, 10 }, Arrays.copyOf(received, 6));

        // Bulk, direct ByteBuffer form.
        ByteBuffer out = ByteBuffer.allocateDirect(512);
        for (int i = 0; i < 512; i++)
        {
            out.put(i, (byte)(i * 7));
        }
        assertEquals(512, usb.Write(out, 512, TIMEOUT));
        ByteBuffer in = ByteBuffer.allocateDirect(512);
        assertEquals(512, usb.Read(in, 512, TIMEOUT));
        assertEquals(0, in.compareTo(out));

        // Control: the bytes written for a request are read back for it.
        byte[] control = { 0x11, 0x22, 0x33 };
        assertTrue(usb.ControlWrite(0x40, 0x05, 0, 0, control, control.length));
        byte[] answer = new byte[3];
        assertTrue(usb.ControlRead(0xC0, 0x05, 0, 0, answer, answer.length));
        assertArrayEquals(control, answer);

        // Resetting the read pipe drops what was queued.
        assertEquals(3, usb.Write(control, control.length, TIMEOUT));
        assertTrue(usb.USBResetPipe(USB.READ_ENDPOINT));
        assertEquals(0, usb.Read(received, received.length, TIMEOUT));
        assertEquals(0, usb.Read(in, 512, TIMEOUT));

        assertEquals(0, usb.GetEndpointStatus(USB.READ_ENDPOINT));
    }
}
