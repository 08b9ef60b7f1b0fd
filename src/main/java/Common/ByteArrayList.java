/*
 * Appends byte arrays in order and returns them joined as one array.
 */
package Common;

import java.io.ByteArrayOutputStream;

/**
 * Collects byte arrays into one.
 */
public class ByteArrayList
{
    private final ByteArrayOutputStream __Bytes;

    /**
     * The second argument is ignored, and capacity is only the stream's starting size.
     */
    public ByteArrayList(int capacity, boolean notUsedParameter)
    {
        __Bytes = new ByteArrayOutputStream(capacity);
    }

    public void Add(byte[] bytes)
    {
        __Bytes.writeBytes(bytes);
    }

    public byte[] ToArray()
    {
        return __Bytes.toByteArray();
    }
}
