package Communication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads values out of a byte array packed by the native side (its byte order), at a cursor that
 * moves past each value.
 */
public class BinaryDataFormatter
{
    private int __DeserializationCursor;

    public int TakeIntegerBytes(byte[] bytes)
    {
        int result = ByteBuffer.wrap(bytes, __DeserializationCursor, 4).order(ByteOrder.nativeOrder()).getInt();
        __DeserializationCursor += 4;
        return result;
    }

    public void IncreaseDeserializationCursor(int count)
    {
        __DeserializationCursor += count;
    }

    public void Reinitialize()
    {
        __DeserializationCursor = 0;
    }
}
