package DalmeTix.Enums;

/**
 * Direction of the data phase of an ATA command.
 */
public enum DataDirection
{
    ddIn, ddOut, ddNone
}
