package DalmeTix.Enums;

/**
 * Outcome of IDENTIFY DEVICE on a channel location.
 */
public enum ATAIdentifyStatus
{
    idsDiskDetected, idsNotDetected, idsTimeoutOrAbort
}
