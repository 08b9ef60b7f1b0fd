package DalmeTix.Enums;

/**
 * Read mode: the standard read goes by DMA, the hard read by PIO.
 */
public enum IOMode
{
    Standard, Hard
}
