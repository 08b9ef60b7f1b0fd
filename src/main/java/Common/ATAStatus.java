package Common;

/**
 * The status and error registers of an ATA device, split into the status bits.
 */
public class ATAStatus
{
    public final byte status;
    public final byte errorRegister;
    public final boolean busy;
    public final boolean ready;
    public final boolean drsc;
    public final boolean dreq;
    public final boolean error;

    public ATAStatus(byte status, byte error)
    {
        this.status = status;
        this.errorRegister = error;
        busy = (status & 0x80) != 0;
        ready = (status & 0x40) != 0;
        drsc = (status & 0x10) != 0;
        dreq = (status & 0x08) != 0;
        this.error = (status & 0x01) != 0;
    }

    /**
     * A floating bus, with no device to drive it, reads 0xFF.
     */
    public boolean IsValid()
    {
        return status != (byte)0xFF;
    }
}
