/*
 * Base for one ATA channel that owns a master and a slave device slot and the state its devices
 * share: an abort flag, a one-thread Timer with a millisecond counter, per-slot locks and status
 * and error emulation masks. ATADevice methods pass their own location into ReadStatusImmediate,
 * WaitRDY and the abort calls here. Both devices on a channel therefore share one abort flag, and
 * only one wait runs at a time. Register access such as ReadStatusImmediate and WriteB is left to
 * subclasses, and WaitRDY polls it while the timer counts elapsed milliseconds.
 */
package DalmeTix;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAStatus;
import Common.Enums.ATAResult;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ATAChannel implements IATAChannel {    
    public static final int STATUS_MONITOR_REREAD_INTERVAL = 30;
    /**
     * Period in milliseconds of the WaitRDY timer task, and also the amount it adds to __Counter
     * on each tick, so __Counter approximates elapsed milliseconds.
     */
    protected static final int WAIT_READY_COUNTER_INTERVAL = 1;
    
    /**
     * Index 0 is the master slot and index 1 the slave. The constructor fills both and the setters
     * reject null, so neither slot is ever null.
     */
    protected ATADevice[] __Devices;
    protected ATAController __Controller;
    protected int __ChannelIndex;
    /**
     * Volatile so that an abort requested on one thread is seen by the WaitRDY loop polling on
     * another.
     */
    protected volatile boolean __IsAborted  = false;
    protected final Timer __Timer = new Timer();
    protected PortCommutation __Port;
    /**
     * Written by the Timer thread and read by the thread inside WaitRDY; volatile makes each tick
     * visible to the polling loop.
     */
    protected volatile int __Counter;
    protected byte __StatusEmulationMask;
    protected byte __ErrorEmulationMask;
    
    private ATAChannel() {
        super();                        
    }
    
    public ATAChannel(ATAController controller, int channelIndex) {
        this();
                               
        __Controller = controller;                        
        __ChannelIndex = channelIndex;   
        
        // Both slots start as ATAUnknownDevice with OS id 0, so MasterDevice, SlaveDevice and
        // getHashCode work before real devices are set.
        __Devices = 
            new ATADevice[] { 
                new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0),
                new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0)
            };                
    }
    
    
    
    //per-location locks for Linux device operations
    private final Object __LinuxOperationLockMaster = new Object();
    private final Object __LinuxOperationLockSlave = new Object();
    /**
     * Each location has its own monitor, so master and slave operations do not block each other;
     * any location other than dlMaster, null included, maps to the slave lock.
     */
    protected final  Object LinuxOperationLock(ATADeviceLocation location) {        
        return (location == ATADeviceLocation.dlMaster) ? __LinuxOperationLockMaster : __LinuxOperationLockSlave;
    }
    
    /**
     * The command is taken from ir7 and the feature from ir1. SET FEATURES with feature 0x03 counts
     * as a read.
     */
    protected boolean IsAnyReadCommand(ATARegisters regs, DataDirection direction) {
        final byte command = regs.Get(IDERegister.ir7);
        byte feature = regs.Get(IDERegister.ir1);
        
        final byte HITACHI_HEADS_CMD = (byte)0xFE;
        final byte WD_HEADS_CMD = (byte)0x80;
        
        // Checks run in order and the first match wins: command 0 returns true at once, and
        // SET_FEATURES with FEATURE_DISABLE_READ_LOOKAHEAD returns true before the READ_COMMANDS
        // table is consulted.
        if(command == 0)
            return true;
        if(command == HITACHI_HEADS_CMD || command == WD_HEADS_CMD) 
            return true;
       
        //request for DCO
        if(command == ATACommands.DEVICE_CONFIGURATION_COMMAND && feature == ATACommands.FEATURE_DCO_IDENTIFY)
            return true; 
        
        //special cmds
        if(command == ATACommands.SET_FEATURES && (feature == ATACommands.FEATURE_ENABLE_READ_LOOKAHEAD
                || feature == ATACommands.FEATURE_DISABLE_READ_LOOKAHEAD || feature == 0x03)) return true;
        
        // These two count as reads only when ir2 holds zero; any other ir2 value returns false
        // without reaching the table.
        if(command == ATACommands.SET_NATIVE_MAX_ADDRESS || command == ATACommands.SET_NATIVE_MAX_ADDRESS_EXT)
            return regs.Get(IDERegister.ir2) == 0;
        
        //proprietary
        if(command == ATACommands.WRITE_LOG_EXT)
            return regs.Get(IDERegister.ir3) == (byte)0xBE;
        
        //the listed read commands
        for(byte readCommand : ATAConstants.READ_COMMANDS)
            if(readCommand == command)
                return true;
        
        if(direction == DataDirection.ddOut) return false;
        return false;
    }
    
    public ATAResult WaitRDY(final ATADeviceLocation location, final int millis) {
       synchronized(__Timer) {//the shared timer and counter serve one wait at a time
            // Read once before the timer starts, so a device that is already ready skips the loop
            // and the method returns ataOk without waiting.
            ATAStatus status = ReadStatusImmediate(location);

            // Reset before scheduling so that time left over from an earlier wait does not count
            // against this one.
            __Counter = 0;
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    __Counter += WAIT_READY_COUNTER_INTERVAL;
                }
            };        

            // Runs first at once and then every millisecond on the timer thread until it is
            // cancelled in the finally block.
            __Timer.schedule(timerTask, 0, WAIT_READY_COUNTER_INTERVAL);

            try {
                while(status.busy || !status.ready || !status.drsc || !status.IsValid()) {                
                    status  = ReadStatusImmediate(location);
                    // The status is re-read before the deadline check, so the last read happens
                    // after time runs out. With millis 0 the loop stops once the first tick makes
                    // __Counter 1, and a negative millis stops it after one re-read.
                    if(__Counter > millis) break;
                    
                    if(this.IsAborted()) {
                        // The abort flag is consumed here, so the next operation on this channel
                        // starts unaborted.
                        this.CancelAbortCurrentOperation();
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                }                
                
                
                // Running out of time alone is not an error: if the final read shows the device
                // ready, the method still returns ataOk.
                if(__Counter > millis && (status.busy || !status.ready || !status.drsc || !status.IsValid()))
                        return ATAResult.ataRDYTimeout;

            }        
            finally {
                // Cancel plus purge removes the finished task from the shared Timer's queue, so
                // repeated waits do not pile up tasks on the one timer thread.
                timerTask.cancel();
                __Timer.purge();
            }
       }

       return ATAResult.ataOk;
    }
        
    
    public void TurnOnIRQ() {   
        WriteB(IDERegister.irAlt, (byte) 0);  
    }
        
    public ATAController Controller() { return __Controller; }
    public ATADevice[] Devices() { return __Devices; }
    
    public ATADevice MasterDevice() {    return __Devices[0]; }
    public ATADevice SlaveDevice() {  return __Devices[1]; }
    
    /**
     * Null is rejected so that both slots always hold a device.
     */
    public void SetMasterDevice(ATADevice device) {
        if(device == null) throw new IllegalArgumentException("device");
        __Devices[0] = device;        
    }
    
    public void SetSlaveDevice(ATADevice device) {
        if(device == null) throw new IllegalArgumentException("device");
        __Devices[1] = device;        
    }
    
    public void AbortCurrentOperation() { __IsAborted = true; }
    public void CancelAbortCurrentOperation() { __IsAborted = false; }        
    public boolean IsAborted() { return __IsAborted; }
    public PortCommutation Port() { return __Port; }  
    /**
     * With the base ATADevice.getHashCode this joins the two OS device ids with a space, for
     * example "0 0" for a fresh channel.
     */
    public String getHashCode() { return __Devices[0].getHashCode() + " " + __Devices[1].getHashCode() ; }
    
    public boolean IsTarget(ATADeviceLocation location) {
        // An IDE port is never a target; on any other port only channels with an index above 0
        // are.
        if(__Port == PortCommutation.IDE) return false;
        else                
            return __ChannelIndex > 0;        
    }  
    
    public void EmulateError(byte errorMask) {
        __ErrorEmulationMask = errorMask;
    }
    
    public void EmulateStatus(byte statusMask) {
        __StatusEmulationMask = statusMask;
    }
    
    public void EmulateBusy() {
        // Sets only the highest bit of the status mask and clears every other bit an earlier
        // EmulateStatus set.
        __StatusEmulationMask = (byte)0b10000000;
    }

}
