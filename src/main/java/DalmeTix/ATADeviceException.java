package DalmeTix;

/**
 * Wraps what a device command caught.
 */
public class ATADeviceException extends Exception
{
    public ATADeviceException(Throwable cause)
    {
        super(cause);
    }
}
