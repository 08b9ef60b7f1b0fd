package Common.Enums;

/**
 * Result of an ATA command sent through the task file.
 */
public enum ATAResult
{
    ataOk, ataERR, ataRDYTimeout, ataUserAborted
}
