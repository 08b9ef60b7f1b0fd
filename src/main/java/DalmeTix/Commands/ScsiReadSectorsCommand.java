/*
 * Reads LBCount sectors through the disk's device into a pool buffer. Whether the read succeeds,
 * fails or throws, it stores that buffer, filled with a status, as the result. Set lets a command
 * be reused and marks it new again; IsNew and MakeOld let a caller tell a fresh request from one
 * it has already handled. A read that ran past its timeout can start the disk's auto-recovery
 * after the result has been stored.
 */
package DalmeTix.Commands;

import DalmeTix.ATAConstants;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Reads sectors through the disk's Linux device into a pool buffer, which becomes the result.
 */
public class ScsiReadSectorsCommand extends ATADiskCommand
{
    private IOMode __Mode;
    private boolean __RunRecoveryIfTimeout;
    /**
     * Volatile so that a change made by MakeOld or Set on one thread is seen by another.
     */
    private volatile boolean __IsNew;

    public ScsiReadSectorsCommand(ATADisk disk, long LBA, int LBCount, int bytesPerLB, IOMode mode,
            int timeout, boolean runRecoveryIfTimeout)
    {
        super(disk, LBA, LBCount, bytesPerLB, timeout);
        // The base constructor has already run the base Set. This overload repeats it, then adds
        // the mode and the recovery flag and marks the command new.
        Set(LBA, LBCount, bytesPerLB, mode, timeout, runRecoveryIfTimeout);
    }

    public void Set(long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeout,
            boolean runRecoveryIfTimeout)
    {
        Set(LBA, LBCount, bytesPerLB, timeout);
        __Mode = mode;
        __RunRecoveryIfTimeout = runRecoveryIfTimeout;
        __IsNew = true;
    }

    public boolean IsNew() { return __IsNew; }
    public void MakeOld() { __IsNew = false; }

    @Override
    public void run()
    {
        CopyBuffer buffer = null;
        SCSIResultWithData result;
        long start = System.nanoTime();
        try
        {
            int handle = __Disk.OpenDevice(true, true);
            buffer = TakeBuffer();
            ByteBuffer data = buffer.ByteBuffer();
            // IOMode.Standard passes true for this flag and IOMode.Hard passes false.
            int code = __Disk.DoReadSectors(data, handle, __Disk.LBA48Supported(), __Mode == IOMode.Standard,
                    __LBA, __LBCount, __BytesPerLB, __Timeout);
            // The elapsed time in microseconds, divided by ATAConstants.MILLIS_IN_SECOND, is
            // compared with __Timeout. Because this check comes first, a read that returned a
            // non-negative code but took too long is still reported as scsiTimeout.
            if (CalculateCommandTime(start) / ATAConstants.MILLIS_IN_SECOND > __Timeout)
            {
                result = new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
            }
            else if (code >= 0)
            {
                // The byte count is the full request, for example 256 sectors × 512 bytes =
                // 131072.
                result = new SCSIResultWithData(SCSIResult.scsiOk, __LBCount * __BytesPerLB);
            }
            else
            {
                result = new SCSIResultWithData(SCSIResult.scsiError, 0);
            }
        }
        catch (Exception ex)
        {
            result = new SCSIResultWithData(SCSIResult.scsiError, 0, ex);
        }
        // There is no pool buffer when OpenDevice or TakeBuffer threw, so one is built around the
        // result and the caller always receives a CopyBuffer.
        if (buffer == null)
        {
            buffer = new CopyBuffer(result);
        }
        buffer.Fill(result, result.BytesProcessed());
        // The buffer is handed on before it is published, so a later RemoveBuffers on this thread
        // will not free a buffer the caller now holds.
        HandOn(buffer);
        __Result = buffer;
        // Recovery starts only after __Result is set, so the timeout result is already visible to
        // a caller.
        if (result.SCSIResult() == SCSIResult.scsiTimeout && __RunRecoveryIfTimeout)
        {
            __Disk.RunAutoRecoveryIfTimeout(false);
        }
    }
}
