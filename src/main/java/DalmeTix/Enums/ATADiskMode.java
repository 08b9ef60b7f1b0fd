package DalmeTix.Enums;

/**
 * Modes a disk can be in; they can be combined.
 */
public enum ATADiskMode
{
    Standard, ImagingSourceToTarget, ImagingSourceToHost
}
