package Communication;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;

/**
 * Told when a block of sectors is read, or postponed.
 */
public interface IBlockReceivedListener
{
    void Received(CopyBuffer buffer, BlockOfSectors block);
}
