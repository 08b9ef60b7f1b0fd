package DalmeTix.Enums;

/**
 * State of the read-ahead as WaitReadingWithRarePowerChecks reports it.
 */
public enum ReadingState
{
    IsReading, Finished, SourcePoweredOff, TargetPoweredOff
}
