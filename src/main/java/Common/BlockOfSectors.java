package Common;

import java.util.Objects;

/**
 * A run of LBCount sectors from LBA. Equal and hashed on LBA and LBCount alone: the time only
 * tells when the block was read.
 */
public class BlockOfSectors
{
    private final long __LBA;
    private final int __LBCount;
    private final long __Time;

    public BlockOfSectors(long LBA, int LBCount)
    {
        this(LBA, LBCount, 0L);
    }

    public BlockOfSectors(long LBA, int LBCount, long time)
    {
        __LBA = LBA;
        __LBCount = LBCount;
        __Time = time;
    }

    public long LBA() { return __LBA; }
    public int LBCount() { return __LBCount; }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof BlockOfSectors))
        {
            return false;
        }
        BlockOfSectors other = (BlockOfSectors)obj;
        return other.__LBA == __LBA && other.__LBCount == __LBCount;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(__LBA, __LBCount);
    }

    @Override
    public String toString()
    {
        return "Block of sectors: LBA = " + __LBA + ", LBCount = " + __LBCount;
    }
}
