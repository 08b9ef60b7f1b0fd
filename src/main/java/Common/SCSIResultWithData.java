/*
 * An immutable result of a sector command: its SCSI status, the bytes moved and an optional caught
 * exception.
 */
package Common;

import Common.Enums.SCSIResult;

/**
 * Result of a sector command: its SCSI result, the bytes it moved and what it caught.
 */
public class SCSIResultWithData
{
    private final SCSIResult __SCSIResult;
    private final int __BytesProcessed;
    private final Exception __Exception;

    /**
     * The exception is null for results built with this constructor.
     */
    public SCSIResultWithData(SCSIResult result, int bytesProcessed)
    {
        this(result, bytesProcessed, null);
    }

    public SCSIResultWithData(SCSIResult result, int bytesProcessed, Exception exception)
    {
        __SCSIResult = result;
        __BytesProcessed = bytesProcessed;
        __Exception = exception;
    }

    public SCSIResult SCSIResult() { return __SCSIResult; }
    public int BytesProcessed() { return __BytesProcessed; }
    public Exception Exception() { return __Exception; }

    /**
     * Builds a new holder of the same three values, and the exception object stays shared rather
     * than copied.
     */
    public SCSIResultWithData CloneWithoutData()
    {
        return new SCSIResultWithData(__SCSIResult, __BytesProcessed, __Exception);
    }
}
