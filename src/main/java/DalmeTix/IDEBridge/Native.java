/*
 * JNI bindings to the IDE bridge library. The library is loaded once, when the class is
 * initialized. Every call names the USB product id; bulk calls also name an endpoint, and control
 * calls name the request fields. The byte-array read variants return one packed array, while the
 * ByteBuffer variants pass the buffer itself and return an int.
 */
package DalmeTix.IDEBridge;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * JNI methods implemented in the native IDEBridge library. BulkRead and ControlReadMessage return
 * the bytes read packed as [int N][N bytes][int result].
 */
class Native
{
    static
    {
        // This runs before any native method here is first called, so the library is loaded by the
        // time a call links.
        Helper.LoadNativeLibrary(USB.C_LIBRARY_NAME);
    }

    native static int ResetEndpoint(int productId, int endPoint);

    native static int Reset(int productId);

    native static int GetEndpointStatus(int productId, int endPoint);

    native static int BulkWrite(int productId, int endPoint, byte[] bytes, int size, int timeout);

    /**
     * For a 4-byte read, the returned array is 4 + 4 + 4 = 12 bytes long: the count, the data,
     * then the result.
     */
    native static byte[] BulkRead(int productId, int endPoint, byte[] bytes, int size, int timeout);

    /**
     * Takes a ByteBuffer in place of a byte array; the name marks it as a direct buffer.
     */
    native static int BulkWriteDirectBuffer(int productId, int endPoint, ByteBuffer buffer, int size,
            int timeout);

    native static int BulkReadDirectBuffer(int productId, int endPoint, ByteBuffer buffer, int size,
            int timeout);

    native static int ControlWriteMessage(int productId, int requestType, int request, int value,
            int index, byte[] bytes, int size, int timeout);

    native static byte[] ControlReadMessage(int productId, int requestType, int request, int value,
            int index, byte[] bytes, int size, int timeout);
}
