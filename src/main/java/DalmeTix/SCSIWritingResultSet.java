package DalmeTix;

import Common.SCSIResultWithData;

/**
 * The writes reported since the last flush, and whether the writing thread is still writing.
 */
public class SCSIWritingResultSet
{
    private final SCSIResultWithData[] __Results;
    private final boolean __IsWritingNow;

    public SCSIWritingResultSet(SCSIResultWithData[] results, boolean isWritingNow)
    {
        __Results = results;
        __IsWritingNow = isWritingNow;
    }

    public SCSIResultWithData[] Results() { return __Results; }
    public boolean IsWritingNow() { return __IsWritingNow; }
}
