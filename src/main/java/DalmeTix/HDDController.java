package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

import dalmetix.Enums.ATADeviceLocation;

import java.io.IOException;

/**
 * This class represents an internal HDD controller. It is controller that can
 * have up to two ATA channels (denoted as Channels collection).
 */
public class HDDController extends ATAController {
    private boolean __HasSourcePort;

    /**
     * HDDController class constructor
     * 
     * @param description description of the HDDController
     * @param friendlyName friendly name of the HDDController
     * @param hasSourcePort whether the controller has a source port
     */
    public HDDController(String description, String friendlyName,
            boolean hasSourcePort) {
        super(description, friendlyName);

        __HasSourcePort = hasSourcePort;
    }

    /**
     * Identifies the device at the given location with a timeout of ATAConstants.READY_TIMEOUT, in
     * the units IdentifyDevice takes. If a disk is detected, a new ATADisk is built and registered in
     * Linux. Otherwise the passed-in result is returned unchanged.
     */
    private ATADisk IdentifyRegisterDisk(HDDChannel channel, ATADisk result,
            int deviceId, ATADeviceLocation location) {
        ATAIdentifyStatusWithData identifyData
                = channel.IdentifyDevice(location, ATAConstants.READY_TIMEOUT);
        if (identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected)) {
            result = new ATADisk(channel, location, deviceId,
                    identifyData.DeviceInfo());
            result.RegisterInLinux();
        }
        return result;
    }

    /**
     * Finds the device connected to the source port on this HDD controller
     * 
     * @return The disk represented by a found device on the source port or null
     * if no disk is found
     * @throws IOException Thrown on I/O error with source device
     */
    public ATADisk FindSourceDisk() throws IOException {
        // Without a source port this returns null and never touches the channels.
        if (__HasSourcePort == false) {
            return null;
        }

        ATADisk result = null;
        // The source port is the master device of channel 0.
        HDDChannel channel = (HDDChannel) Channels().get(0);
        int deviceId = channel.Devices()[0].OSDeviceId();
        result = IdentifyRegisterDisk(channel, result, deviceId,
                ATADeviceLocation.dlMaster);
        return result;
    }

    /**
     * Finds the device connected on the specified port on this HDD
     * controller
     *
     * @param channelIndex Zero-based index of the channel to query
     * @return Disk detected on the specified channel or null if none is found
     * @throws IOException Thrown on I/O error with the specified device
     */
    public ATADisk FindDisk(int channelIndex)
            throws IOException {

        ATADisk result = null;
        HDDChannel channel;
        ATADeviceLocation location;
        int deviceId;
        // Index mapping: 0 is channel 0 master, 1 is channel 1 master, 2 is channel 0 slave, and
        // any other value is channel 1 slave. Devices()[0] holds the master's OS device id and
        // Devices()[1] the slave's.
        if ((channelIndex == 0) || (channelIndex == 2)) {
            channel = (HDDChannel) Channels().get(0);
            if (channelIndex == 0) {
                location = ATADeviceLocation.dlMaster;
                deviceId = channel.Devices()[0].OSDeviceId();
            } else {
                location = ATADeviceLocation.dlSlave;
                deviceId = channel.Devices()[1].OSDeviceId();
            }
        } else {
            channel = (HDDChannel) Channels().get(1);

            if (channelIndex == 1) {
                location = ATADeviceLocation.dlMaster;
                deviceId = channel.Devices()[0].OSDeviceId();
            } else {
                location = ATADeviceLocation.dlSlave;
                deviceId = channel.Devices()[1].OSDeviceId();
            }
        }
        result = IdentifyRegisterDisk(channel, result, deviceId, location);
        return result;
    }

    /**
     * Determines whether this HDD controller has a port to attach source
     * device
     *
     * @return True if this HDD Controller has a source port
     */
    public boolean HasSourcePort() {
        return __HasSourcePort;
    }
}
