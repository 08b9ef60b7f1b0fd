package Common;

import Common.Enums.ATAResult;

/**
 * Result of an ATA command with its time in microseconds (or the bytes moved, where the caller
 * puts bytes) and the data read.
 */
public class ATAResultWithData
{
    private final ATAResult __Result;
    private int __Time;
    private final byte[] __Data;

    public ATAResultWithData(ATAResult result, int time)
    {
        this(result, time, new byte[0]);
    }

    public ATAResultWithData(int time, byte[] data)
    {
        this(ATAResult.ataOk, time, data);
    }

    public ATAResultWithData(ATAResult result, int time, byte[] data)
    {
        __Result = result;
        __Time = time;
        __Data = data;
    }

    public ATAResult Result() { return __Result; }
    public int Time() { return __Time; }
    public void SetTime(int time) { __Time = time; }
    public byte[] Data() { return __Data; }
}
