/*
 * Writes LBCount sectors from either a byte array or a CopyBuffer. The source is first made into a
 * direct ByteBuffer: a static pool buffer is used as it is, and anything else is copied. Each run
 * keeps the buffer it wrote, which Data() returns, and stores an ok or error status as the result.
 * Set switches a reused command to a CopyBuffer source.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

/**
 * Writes sectors through the disk's Linux device from a direct buffer.
 */
public class ScsiWriteSectorsCommand extends ATADiskCommand
{
    /**
     * When set, this takes precedence over __ByteData in DirectData.
     */
    private CopyBuffer __CopyBuffer;
    private byte[] __ByteData;
    private ByteBuffer __Data;

    public ScsiWriteSectorsCommand(ATADisk disk, byte[] byteData, long LBA, int LBCount, int bytesPerLB)
    {
        super(disk, LBA, LBCount, bytesPerLB, ATADisk.DEFAULT_TIMEOUT);
        __ByteData = byteData;
    }

    public ScsiWriteSectorsCommand(ATADisk disk, CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        super(disk, LBA, LBCount, bytesPerLB, ATADisk.DEFAULT_TIMEOUT);
        __CopyBuffer = copyBuffer;
    }

    public void Set(CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        Set(LBA, LBCount, bytesPerLB, ATADisk.DEFAULT_TIMEOUT);
        __CopyBuffer = copyBuffer;
        // Cleared so that a reused command has only one source.
        __ByteData = null;
    }

    /**
     * The bytes the last run wrote, from position 0, in a direct buffer.
     */
    public ByteBuffer Data()
    {
        return __Data;
    }

    private ByteBuffer DirectData()
    {
        // A static pool buffer is written without a copy, so Data() then returns the pool's own
        // buffer.
        if (__CopyBuffer != null && __CopyBuffer.IsStaticByteBuffer())
        {
            return __CopyBuffer.ByteBuffer();
        }
        byte[] bytes = (__CopyBuffer != null) ? __CopyBuffer.ByteData() : __ByteData;
        // The direct buffer is sized to the whole array, so all bytes are copied whatever LBCount
        // × BytesPerLB comes to.
        ByteBuffer result = ByteBuffer.allocateDirect(bytes.length);
        result.put(bytes);
        return result;
    }

    @Override
    public void run()
    {
        try
        {
            // This is inside the try, so an exception while building the data, such as when
            // neither source is set, becomes a scsiError result.
            __Data = DirectData();
            int handle = __Disk.OpenDevice(true, true);
            int code = __Disk.DoWriteSectors(__Data, handle, __Disk.LBA48Supported(), __LBA, __LBCount, __BytesPerLB);
            // On success the byte count is LBCount × BytesPerLB; for example, 8 × 512 = 4096.
            __Result = (code >= 0) ? new SCSIResultWithData(SCSIResult.scsiOk, __LBCount * __BytesPerLB)
                    : new SCSIResultWithData(SCSIResult.scsiError, 0);
        }
        catch (Exception ex)
        {
            __Result = new SCSIResultWithData(SCSIResult.scsiError, 0, ex);
        }
    }
}
