/*
 * Pools up to 32 sector buffers of 128 KiB that are created only when needed. Allocate hands out
 * the first buffer marked free, or creates a new one while fewer than 32 exist. Free and FreeAll
 * only set the flag, and Take resets a buffer's result and position when it is handed out again.
 * All pool methods are synchronized on the single instance.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.util.ArrayList;

/**
 * The bounded pool of direct sector buffers that reads fill and writes take.
 */
public final class CopyBufferManager
{
    public static final int BUFFER_COUNT = 32;
    /**
     * 256 sectors of 512 bytes.
     */
    public static final int BUFFER_SIZE = 131072;

    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final ArrayList<CopyBuffer> __Buffers = new ArrayList<>();

    private CopyBufferManager()
    {
    }

    public static CopyBufferManager Instance()
    {
        return __Instance;
    }

    public synchronized CopyBuffer Allocate() throws CopyBufferAllocationException
    {
        for (CopyBuffer buffer : __Buffers)
        {
            if (buffer.__IsFree)
            {
                return Take(buffer);
            }
        }
        // When all 32 buffers exist and none is free, this throws rather than waiting.
        if (__Buffers.size() == BUFFER_COUNT)
        {
            throw new CopyBufferAllocationException("All " + BUFFER_COUNT + " copy buffers are in use");
        }
        CopyBuffer buffer = new CopyBuffer(BUFFER_SIZE);
        buffer.Allocate();
        // Allocate runs first so the buffer keeps its byte array, and the direct ByteBuffer then
        // replaces the wrapping one.
        buffer.SetStaticByteBufferType();
        __Buffers.add(buffer);
        return Take(buffer);
    }

    private CopyBuffer Take(CopyBuffer buffer)
    {
        buffer.__IsFree = false;
        // The result becomes null and the data size 0, and clear() resets only the position and
        // limit, so bytes from the previous user remain.
        buffer.Fill(null, 0);
        buffer.ByteBuffer().clear();
        return buffer;
    }

    public synchronized void Free(CopyBuffer buffer)
    {
        // Nothing checks that the buffer belongs to this pool or is already free.
        buffer.__IsFree = true;
    }

    public synchronized void FreeAll()
    {
        for (CopyBuffer buffer : __Buffers)
        {
            buffer.__IsFree = true;
        }
    }
}
