package Common;

/**
 * Thrown when the copy buffer pool has no free buffer left.
 */
public class CopyBufferAllocationException extends Exception
{
    public CopyBufferAllocationException(String message)
    {
        super(message);
    }
}
