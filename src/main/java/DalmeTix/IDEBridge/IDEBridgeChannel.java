package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;

/**
 * A channel reached through the USB IDE bridge.
 */
public abstract class IDEBridgeChannel extends ATAChannel
{
    public IDEBridgeChannel(ATAController controller, int channelIndex)
    {
        super(controller, channelIndex);
    }
}
