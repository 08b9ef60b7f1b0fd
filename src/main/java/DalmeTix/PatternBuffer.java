/*
 * Keeps one fixed 2 MiB CopyBuffer with a static byte buffer, together with the fill type and
 * pattern text of a fill operation. Callers place bytes at positions with Fill or copy the
 * byte-array data in with CopyByteDataToByteBuffer, and Clear resets and zeroes it.
 */
package DalmeTix;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

/**
 * This class encapsulates the buffer used for pattern fill operations on a disk
 */
public final class PatternBuffer
{
    private final CopyBuffer __Buffer;
    private FillType __FillType;
    private String __Pattern;
    
    public PatternBuffer(int bufferSize)
    {
        // 2097152 is 2 × 1024 × 1024 bytes, fixed whatever size is passed.
        __Buffer = new CopyBuffer(2097152);
        __Buffer.Allocate();
        __Buffer.SetStaticByteBufferType();
        __FillType = null;
        __Pattern = "";
    }

    public final void SetPatternType(FillType type, String pattern)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }
        
        __FillType = type;
        // Only the type is checked, so the pattern may be null.
        __Pattern = pattern;
    }
    
    public final void Fill(int position, byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        
        // The put must fit within the buffer's limit; position 2097150 with 4 bytes throws
        // BufferOverflowException.
        __Buffer.ByteBuffer().position(position);
        __Buffer.ByteBuffer().put(bytes);
    }
    
    public final CopyBuffer Buffer()
    {
        return __Buffer;
    }
    
    public final FillType FillType()
    {
        return __FillType;
    }
    
    public String Pattern()
    {
        return __Pattern;
    }
    
    public void CopyByteDataToByteBuffer()
    {
        __Buffer.ByteBuffer().position(0);
        __Buffer.ByteBuffer().put(__Buffer.ByteData());
    }
    
    public void Clear()
    {
        __Buffer.ByteBuffer().clear();
        // clear resets position and limit, and then all 2097152 bytes are set to zero.
        __Buffer.Fill(0, 2097152, (byte)0);
    }
}
