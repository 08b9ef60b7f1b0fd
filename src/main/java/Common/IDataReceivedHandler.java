package Common;

/**
 * Told when data has arrived on a link.
 */
public interface IDataReceivedHandler
{
    void DataReceived();
}
