package ComPort;

/**
 * Thrown when the serial device can't be used.
 */
public class SerialPortException extends Exception
{
    public SerialPortException(String message)
    {
        super(message);
    }
}
