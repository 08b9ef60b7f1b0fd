package Common.Buffers;

import Common.SCSIResultWithData;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A buffer of sector data with the result of the command that filled it. Its data is a byte
 * array, or, once SetStaticByteBufferType is called, a direct ByteBuffer beside it, as the native
 * reads and writes need.
 */
public class CopyBuffer
{
    private final int __Size;
    private byte[] __ByteData;
    private ByteBuffer __ByteBuffer;
    private boolean __IsStaticByteBuffer;
    private SCSIResultWithData __Result;
    private int __DataSize;
    volatile boolean __IsFree;

    public CopyBuffer(int size)
    {
        __Size = size;
    }

    /**
     * A buffer that carries a result and no data.
     */
    public CopyBuffer(SCSIResultWithData result)
    {
        this(0);
        __Result = result;
    }

    public void Allocate()
    {
        __ByteData = new byte[__Size];
        __ByteBuffer = ByteBuffer.wrap(__ByteData);
    }

    public void SetStaticByteBufferType()
    {
        __ByteBuffer = ByteBuffer.allocateDirect(__Size);
        __IsStaticByteBuffer = true;
    }

    public ByteBuffer ByteBuffer() { return __ByteBuffer; }
    public byte[] ByteData() { return __ByteData; }
    public boolean IsStaticByteBuffer() { return __IsStaticByteBuffer; }
    public SCSIResultWithData Result() { return __Result; }
    public int DataSize() { return __DataSize; }

    /**
     * True for a pool buffer handed back to the pool.
     */
    public boolean IsFree() { return __IsFree; }

    public void Fill(int offset, int length, byte value)
    {
        Arrays.fill(__ByteData, offset, offset + length, value);
        for (int i = offset; __IsStaticByteBuffer && i < offset + length; i++)
        {
            __ByteBuffer.put(i, value);
        }
    }

    public void Fill(SCSIResultWithData result, int dataSize)
    {
        __Result = result;
        __DataSize = dataSize;
    }
}
