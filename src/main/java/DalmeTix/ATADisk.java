package DalmeTix;

import DalmeTix.Commands.ATADiskCommand;
import DalmeTix.Commands.ScsiReadSectorsCommand;
import DalmeTix.Commands.ScsiWriteSectorsCommand;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.ReadingState;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.System.DeviceRecognizer;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CommonThread;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.IMethodInvoker;
import Common.SCSIResultWithData;

import Communication.IBlockReceivedListener;

import Hashing.HashType;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Physical, SCSI-over-ATA disk
 * Is used to create virtual disk in OS by operating system
 */
public class ATADisk extends ATADevice implements ISCSI
{
    /**
     * Delay between time a disk was dropped and registered, in milliseconds
     */
    protected final static int DEVICE_REGISTRATION_DELAY = 1500; //Milliseconds

    /**
     * Template of command for deletion of scsi device
     */
    protected final static String UNREGISTER_COMMAND_TEMPLATE = "echo 1 > /sys/class/scsi_device/%d%s/device/delete";

    /**
     * Template of command for creation of scsi device
     */
    protected final static String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";

    /**
     * Reserved for Linux command execution command: "/bin/bash"
     */
    protected final static String BASH_COMMAND = "/bin/bash";

    /**
     * Reserved for Linux command execution command: "-c"
     */
    protected final static String BASH_COMMAND_OPTION = "-c";

    /**
     * Prefix of scsi device directory string
     */
    protected final static String SCSI_DEVICE_DIRECTORY_PREFIX = "/sys/class/scsi_device/";

    /**
     * Suffix of scsi device directory string reserved for master device
     */
    protected final static String SCSI_DEVICE_DIRECTORY_SUFFIX = ":0:0:0";

    /**
     * Suffix of scsi device directory string reserved for slave device
     */
    protected final static String SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX = ":0:1:0";

    /**
     * Prefix of scsi device file
     */
    public final static String SCSI_DEVICE_FILE_PREFIX = "/dev/sd";

    /**
     * Short prefix of SCSI device file
     */
    protected final static String SCSI_DEVICE_FILE_SHORT_PREFIX = "sd";

    /**
     * Path to SCSI device deployment directory
     */
    protected final static String SCSI_DEVICE_SUBDIRECTORY = "/device";

    /**
     * Path to subdirectory, which describes block device
     */
    protected final static String SCSI_DEVICE_BLOCK_SUBDIRECTORY = "/device/block";


    /**
     * String prefix of device-file that corresponds to SCSI - device on Cent OS
     */
    protected final static String SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS = "block:sd";

    /**
     * Character, which is used if no physical and SCSI devices were created for this object
     */
    protected final static char NO_DEVICE_LETTER = '-';


    /**
     * Default timeout for any SCSI commands is in milliseconds
     */
    public final static int DEFAULT_TIMEOUT = 20000;

    public final static int READ_WRITE_SLEEP_TIME_FOR_GPIO = 100000;


    /**
     * The monitor which is used for strictly consistent opening and closing of the device handle
     */
    private static final Object __OpenCloseDeviceLockObject = new Object();

    protected final ConcurrentHashMap<BlockOfSectors, CopyBuffer> __SectorsToWrite;	//Sectors that must be written
    /**
     * This field is static, so one slot is shared by every ATADisk. Restarting the reading thread
     * or clearing the caches of any disk sets it to null for all of them.
     */
    protected static CopyBuffer __ReadBufferToBeSent;	//Read buffer that can be used by ATAGUIServer to send
                                                    //Or as cache

    private ScsiReadSectorsCommand __PlannedCacheReadCommand;
    private ReadInCacheThread __ReadInCacheThread;
    private ATADiskWritingThread __WritingThread;

    private final Object __ReadInCacheMonitor;
    private final Object __WritingMonitor;

    protected String __DeviceBlockFolder;	//Name of directory in /sys/class/scsi_device/0:0:0:0 directory,
                                    //which displays device letter, which is used to refer to this object in OS
    protected char __DeviceLetter;	//Letter of drive in OS
    protected String __UnreadableSectorsPattern;

    protected EnumSet<ATADiskMode> __Modes;  //Modes where the disk currently is

    //Last block taken for writing, kept in case the same block is requested again
    private CopyBuffer __LastNotWrittenData;
    /**
     * The value -1 means nothing is kept.
     */
    private long __LastNotWrittenLBA;
    private ScsiWriteSectorsCommand __WritingCommand;

    private int __DeviceHandle;

    /**
     * IsDiskReading reads this flag; while it is true, GetPowerOnChannel pauses 1 ms per call.
     */
    private boolean __IsReadingUsingCommonThread;
    protected boolean __IsWritingUsingOtherThreads;

    protected boolean __IsInByteBufferUsageMode;

    private IBlockReceivedListener __BlockReadInCacheListener;
    private SCSIResult __LastReadResult;

    /**
     * false means the block was answered as Postponed and not yet read; true means the background
     * read has delivered it.
     */
    private HashMap<BlockOfSectors, Boolean> __PostponedReadBlocks;

    private CommonThread __CommonThread;
    private final Object __CommonActionMonitor;
    private final Object __CommonResultMonitor;

    /**
     * Bits 0 to 2 select target channels 1 to 3, as GetTargetDisks shows.
     */
    private byte __ImagingTargetMask;
    private ATAController[] __Controllers;
    /**
     * A block is stored once per consumer, and each TakeOut removes one copy.
     */
    private final ListMultimap<BlockOfSectors, CopyBuffer> __ReadingCache;
    private final ArrayList<SCSIResultWithData> __WritingCache;

    public static final boolean ENABLE_BLOCK_LOGGING = false;
    /**
     * This lock serializes InterruptThreadIfAborted.
     */
    private final Object __LockObject;  //Monitor to synchronize operations

    /**
     * 
     * Main constructor
     * 
     * @param channel parent ATAChannel object
     * @param location location of device on ATAChannel
     * @param deviceId Operating System ID in which disk is represented/will be represented
     * @param identifyData IDENTIFY data of ATA disk
     */
    public ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData)
    {
        super(channel, location, deviceId, identifyData);

        // The map is kept tiny: capacity 2, load factor 2.0, concurrency level 2. Keys are looked
        // up with a third value of 0.
        __SectorsToWrite = new  ConcurrentHashMap<BlockOfSectors, CopyBuffer>(2, 2.0f, 2);
        __Modes = EnumSet.of(ATADiskMode.Standard); 
        __IsInByteBufferUsageMode = false;
        __LockObject = new Object();
        __IsReadingUsingCommonThread = false;
        __IsWritingUsingOtherThreads = false;
        // Initialize builds the sysfs path from the location, so construction throws for a
        // location that is neither master nor slave.
        Initialize();
        // __ReadingCache has to exist before StartReadInCacheThread, which clears it. Likewise,
        // each monitor is assigned before the thread that waits on it is started.
        __ReadingCache = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
        __ReadInCacheMonitor = new Object();
        StartReadInCacheThread();

        __WritingCache = new ArrayList<>();
        __WritingMonitor = new Object();
        __PostponedReadBlocks = new HashMap<BlockOfSectors, Boolean>();
        StartWritingThread();
        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        StartCommonThread(deviceId);
    }

    /**
     * Constructor that does not start reading, writing and common threads
     */
    protected ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData,
                      boolean notUsedParameter)
    {
        // This variant leaves __Modes null and starts no threads. The common thread is created but
        // not started, and the reading and writing thread fields stay null.
        super(channel, location, deviceId, identifyData);

        __SectorsToWrite = new  ConcurrentHashMap<BlockOfSectors, CopyBuffer>(1, 1.0f, 1);
        __IsInByteBufferUsageMode = false;
        __LockObject = new Object();
        __ReadingCache = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
        __WritingCache = new ArrayList<>();
        __ReadInCacheMonitor = new Object();
        __WritingMonitor = new Object();
        __PostponedReadBlocks = new HashMap<BlockOfSectors, Boolean>();
        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        Initialize();
    }

    /**
     * The method is used to create vital classes
     */
    private void Initialize()
    {
        SetFedoraDeviceBlockFolder();
        __DeviceLetter = NO_DEVICE_LETTER;
        // The default pattern is non-empty, so unreadable sectors are filled in copy mode until it
        // is changed; an empty pattern turns filling off.
        __UnreadableSectorsPattern = "0";
        // The value -1 marks no open handle.
        __DeviceHandle = -1;
    }

    /**
     * Must be invoked when a block was not written, however the data of this block is needed to be written
     * by a command. The block will be written in RAM and delayed till needed data arrives.
     * The method checks whether such a situation occurred
     * @param LBA LBA of data, required to be written
     * @param result result of command to test
     * @return true if a block was not read yet but it is required to be written
     */
    private boolean IsLastNotWrittenBlockWasWritten(long LBA, SCSIResultWithData result)
    {
        // This matches only the same LBA with a byte count equal to the kept buffer's data size.
        return (__LastNotWrittenData != null && __LastNotWrittenLBA == LBA &&
                result.BytesProcessed() == __LastNotWrittenData.DataSize());
    }

    /**
     * The thread starts reading sectors to be written in the next step
     */
    private void StartReadInCacheThread()
    {
        __ReadingCache.clear();
        __ReadBufferToBeSent = null;
        __ReadInCacheThread = new ReadInCacheThread(DEFAULT_TIMEOUT);
        __ReadInCacheThread.setPriority(Thread.MAX_PRIORITY - 1);
        __ReadInCacheThread.start();
    }
    
    private void StartCommonThread(int deviceId)
    {
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.setName("CommonThread - " + deviceId);
        __CommonThread.start();
    }    
    
    private SCSIResult WaitCommonThreadResult()
    {
        //Wait result with power checkback
        int time = 1;
        SCSIResult result = SCSIResult.scsiOk;
        // Power is checked when time reaches 10, 20 and so on. time starts at 1 and grows after
        // each wait of up to 5 seconds, so without notifications the first check comes after about
        // 45 seconds.
        while (__CommonThread.IsActionAllowed() && !__CommonThread.Stopped())
        {
            if (!IsAborted())
            {
                if ((time % 10) == 0)
                {
                    SCSIResult scsiResult = GetPowerOnChannel();
                    if (scsiResult != SCSIResult.scsiOk)
                    {
                        // Power loss raises the abort flag but, unlike the abort branch below,
                        // does not clear it, so the next IsAborted check still sees it.
                        AbortCurrentOperation();
                        result = scsiResult;
                        RestartThreads();
                        return result;
                    }
                }
                synchronized(__CommonResultMonitor)
                {
                    try
                    {
                        // Checked again under the monitor, so a result given just before is not waited for
                        if (__CommonThread.IsActionAllowed())
                            __CommonResultMonitor.wait(5000);   //Wait result or exception in CommonThread
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt ends the wait with the current result, scsiOk, so
                        // RunInCommonThread goes on to read whatever the common thread holds as
                        // its result.
                        return result;
                    }

                    time++;
                }
            }
            else {
                // The restart stops the old common thread, so the command running there no longer
                // reports back.
                CancelAbortCurrentOperation();
                result = SCSIResult.scsiAborted;
                RestartThreads();
                break;
            }
        }
        return result;
    }

    /**
     * Creates an instance of 'ScsiWriteSectorsCommand' class using __WritingCommand
     * object or simply uses it as it is
     * @param copyBuffer
     * @param LBA
     * @param LBCount
     * @param bytesPerLB 
     */
    private void SetWritingCommand(CopyBuffer copyBuffer, long LBA,
                                   int LBCount, int bytesPerLB)
    {
        if (__WritingCommand == null)
        {
            __WritingCommand = new ScsiWriteSectorsCommand(this, copyBuffer, LBA, LBCount, bytesPerLB);
        }
        else
        {
            __WritingCommand.Set(copyBuffer, LBA, LBCount, bytesPerLB);
        }
    }

    /**
     * Starts the thread writing sectors in a dedicated way
     */
    private void StartWritingThread()
    {
        __SectorsToWrite.clear();
        __WritingThread = new ATADiskWritingThread(this, __WritingMonitor, DEFAULT_TIMEOUT);
        __WritingThread.start();
        __WritingThread.setPriority(Thread.MAX_PRIORITY - 1);
    }

    /**
     * Sets __DeviceBlockFolder to the Fedora-style block subdirectory path
     */
    protected void SetFedoraDeviceBlockFolder()
    {
        __DeviceBlockFolder = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + GetDirectorySuffix() + SCSI_DEVICE_BLOCK_SUBDIRECTORY;
    }

    /**
     * Clears all RAM caches of an object: __SectorsToWrite, __ReadingCache, __WritingCache and postponed blocks
     */
    private void ClearAllCaches()
    {
        __SectorsToWrite.clear();
        __ReadingCache.clear();
        __ReadBufferToBeSent = null;
        __WritingCache.clear();
        if (__WritingThread != null) {
            __WritingThread.Clear();
        }
        __PostponedReadBlocks.clear();
    }

    /**
     * Invoked to initialize dynamic fields of device
     */
    protected void InitializeFields()
    {
        __PlannedCacheReadCommand = null;
        __LastNotWrittenData = null;
    }

    /**
     * Stops a thread by notifying its monitor and interrupting it if it is still alive
     * @param thread to be stopped
     * @param monitor monitor the thread waits on
     */
    private void StopThreadUsingMonitor(Thread thread, final Object monitor)
    {
        try {
            synchronized (monitor) {
                monitor.notify();
            }
            // The thread gets 200 ms after the notify to notice its stop flag before it is
            // interrupted. notify wakes only one waiter on the monitor.
            Thread.sleep(200);
            if (thread.isAlive()) {
                thread.interrupt();
            }
        } catch (InterruptedException e) {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Restarts disk threads
     */
    protected void RestartThreads()
    {
        StopAllThreads();
        StartReadInCacheThread();
        StartWritingThread();
        StartCommonThread(__OSDeviceId);
    }

    /**
     * Stops the ReadInCache, writing and common threads if they are active
     */
    protected void StopAllThreads()
    {
        // Each Stop call comes before its notify, so the woken thread sees the stop flag instead
        // of going back to wait.
        if (__ReadInCacheThread != null) {
            __ReadInCacheThread.Stop();
            ATADiskCommand.RemoveBuffers(__ReadInCacheThread);
            StopThreadUsingMonitor(__ReadInCacheThread, __ReadInCacheMonitor);
        }
        if (__WritingThread != null) {
            __WritingThread.Stop();
            ATADiskCommand.RemoveBuffers(__WritingThread);
            StopThreadUsingMonitor(__WritingThread, __WritingMonitor);
        }
        if (__CommonThread != null) {
            __CommonThread.Stop();
            StopThreadUsingMonitor(__CommonThread, __CommonActionMonitor);
        }
    }

    /**
     * Depends on physical location of the disk: ':0:0:0' if master and ':0:1:0' if slave
     */
    protected String GetDirectorySuffix()
    {
        String directorySuffix;

        // Any location other than master or slave throws, and the constructors reach this through
        // Initialize.
        if (__Location.equals(ATADeviceLocation.dlMaster)) {
            directorySuffix = SCSI_DEVICE_DIRECTORY_SUFFIX;
        } else if (__Location.equals(ATADeviceLocation.dlSlave)) {
            directorySuffix = SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
        } else {
            throw new UnsupportedOperationException(__Location.toString());
        }
        return directorySuffix;
    }

    protected String GetCentOsDeviceBlockPath()
    {
        String directorySuffix;
        String deviceBlockPath;

        directorySuffix = GetDirectorySuffix();
        deviceBlockPath = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix + SCSI_DEVICE_SUBDIRECTORY;

        return deviceBlockPath;
    }

    /**
     * Calculates, whether the disk is reading now or not by scrolling all associated flags
     * @return whether disk is reading or not
     */
    private boolean IsDiskReading()
    {
        return __IsReadingUsingCommonThread || (__ReadInCacheThread != null && __ReadInCacheThread.IsReadingNow());
    }

    /**
     * Calculates, whether the disk is writing now or not by scrolling all associated flags
     * @return whether disk is writing or not
     */
    private boolean IsDiskWriting()
    {
        return __IsWritingUsingOtherThreads || (__WritingThread != null && __WritingThread.IsWritingNow());
    }

    /**
     * The method optimizes the waiting for the WritingThread to finish writing.
     * Waits up to about 400 milliseconds.
     * @return true if the thread is still writing after waiting, so repeated waiting must be done (if necessary)
     *         false if the thread finished its work
     */
    private boolean WaitWritingOptimized()
    {
        boolean isWriting;
        int waitCount;

        waitCount = 0;
        // This makes up to 400 polls with 1 ms sleeps, at least 400 ms. true means the caller
        // should check power and wait again.
        isWriting = __WritingThread.IsWritingNow();
        while (isWriting && (waitCount < 400))
        {
            Helper.ThreadSleep(1);
            waitCount++;
            isWriting = __WritingThread.IsWritingNow();
        }
        return isWriting;
    }

    /**
     * The method optimizes the waiting for the ReadInCacheThread to finish reading.
     * Waits up to about 200 milliseconds.
     * @return true if the thread is still reading after waiting, so repeated waiting must be done (if necessary)
     *         false if the thread finished its work
     */
    private boolean WaitReadingOptimized()
    {
        boolean isReading;
        int waitCount;

        waitCount = 0;
        // This makes up to 200 polls with 1 ms sleeps, at least 200 ms.
        isReading = __ReadInCacheThread.IsReadingNow();
        while (isReading && (waitCount < 200))
        {
            Helper.ThreadSleep(1);
            waitCount++;
            isReading = __ReadInCacheThread.IsReadingNow();
        }
        return isReading;
    }

    /**
     * Returns ATAController instance of the controller, which has SATA port
     */
    private ATAController SATAController()
    {
        // It returns null when no controller matches, so target lookups need SetControllers to
        // have supplied one with a SATA channel.
        for (ATAController controller : __Controllers) {
            if (	(controller.Channels().size() > 0) &&
                 (controller.Channels().get(0).Port() == PortCommutation.SATA))
                return controller;
        }
        return null;
    }

    /**
     * Creates the ScsiWriteSectorsCommand command with given parameters and returns it for external use
     * @param byteData data to be written
     * @param LBA LBA to write
     * @param LBCount LBCount to write
     * @param bytesPerLB number of bytes per LB
     * @return ScsiWriteSectorsCommand instance corresponding to arguments
     */
    protected ScsiWriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA,
        int LBCount, int bytesPerLB)
    {
         ScsiWriteSectorsCommand command =
             new ScsiWriteSectorsCommand(this, byteData, LBA, LBCount, bytesPerLB);

         return command;
    }

    /**
     * Creates the ScsiWriteSectorsCommand command with given parameters and returns it for external use
     * @param copyBuffer copyBuffer containing data to be written
     * @param LBA LBA to write
     * @param LBCount LBCount to write
     * @param bytesPerLB number of bytes per LB
     * @return ScsiWriteSectorsCommand instance corresponding to arguments
     */
    protected ScsiWriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA,
        int LBCount, int bytesPerLB)
    {
         ScsiWriteSectorsCommand command =
             new ScsiWriteSectorsCommand(this, copyBuffer, LBA, LBCount, bytesPerLB);

         return command;
    }

    /**
     * Creates the ScsiReadSectorsCommand command with given parameters and returns it for external use
     * @param LBA LBA to read
     * @param LBCount LBCount to read
     * @param bytesPerLB number of bytes per LB
     * @return ScsiReadSectorsCommand instance corresponding to arguments
     */
    protected ScsiReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount,
         int bytesPerLB, IOMode mode, boolean runRecoveryIfTimeout)
    {
         ScsiReadSectorsCommand command =
             new ScsiReadSectorsCommand(this, LBA, LBCount, bytesPerLB, mode, DEFAULT_TIMEOUT, runRecoveryIfTimeout);
         return command;
    }

    /**
     * Invoke it if it wasn't invoked before.
     * @param throwException if it is true, the method throws exception if successful initialization was not proceeded.
     * if it is false then the method simply returns
     */
    protected void InitializeDeviceLetter(boolean throwException) throws UnsupportedOperationException
    {
        String[] deviceFiles;
        File deviceBlockFile;

        SetFedoraDeviceBlockFolder();

        deviceBlockFile = new File(__DeviceBlockFolder);

        // The path from SetFedoraDeviceBlockFolder is tried first. If it is absent, the device
        // directory itself is listed for entries starting with block:sd. When no entry matches,
        // the letter keeps its previous value.
        if (!deviceBlockFile.exists())
        {
            //Centos case
            __DeviceBlockFolder = GetCentOsDeviceBlockPath();

            deviceBlockFile = new File(__DeviceBlockFolder);

            if (!deviceBlockFile.exists())
            {
                if (throwException)
                    throw new UnsupportedOperationException("Disk is not detected as SCSI-device: '" + __DeviceBlockFolder + "' doesn't exist");
                return;
            }
            deviceFiles = deviceBlockFile.list();
            for (String deviceFile : deviceFiles)	{
                if (deviceFile.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS))
                {
                        // Only one character after the prefix is taken: block:sdc gives 'c', and a
                        // name such as block:sdaa would give 'a'.
                        __DeviceLetter = deviceFile.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS.length());
                        AtolaLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                        break;
                }
            }
        }
        else
        {
            //Fedora case
            deviceFiles = deviceBlockFile.list();
            for (String deviceFile : deviceFiles)
            {
                if (deviceFile.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX))
                {
                    // An entry sdb gives 'b'. Entries in either naming form are accepted in this
                    // folder.
                    __DeviceLetter = deviceFile.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX.length());
                    AtolaLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                    break;
                }
                else
                    if (deviceFile.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS))
                    {
                        //CentOS case
                        __DeviceLetter = deviceFile.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS.length());
                        AtolaLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                        break;
                    }
            }
        }
    }

    /**
     * Waits until reading in cache thread finishes work, or operation was aborted
     * @return true if reading is still going on, otherwise - false
     */
    boolean WaitReading()
    {
        boolean isReadingNow;

        //Until reading is finished
        isReadingNow = __ReadInCacheThread.IsReadingNow();
        // Power is checked only after a wait of about 200 ms finds the read still running. Abort
        // and power loss both restart the threads, unregister the disk and report false as if
        // reading had finished.
        while (__ReadInCacheThread.IsReadingNow())
        {
            if (IsAborted())
            {
                CancelAbortCurrentOperation();
                RestartThreads();
                UnregisterFromLinux();
                isReadingNow = false;
                break;
            }
            else
            {
                isReadingNow = WaitReadingOptimized();
                if (!isReadingNow)
                {
                    //Read done
                    continue;
                }
                SCSIResult scsiResult = GetPowerOnChannel();
                if (scsiResult != SCSIResult.scsiOk)
                {
                    RestartThreads();
                    UnregisterFromLinux();
                    isReadingNow = false;
                    break;
                }
                isReadingNow = __ReadInCacheThread.IsReadingNow();
            }
        }
        return isReadingNow;
    }

    /**
     * Waits until reading in cache thread finishes work, or operation was aborted
     * @return Enumerate State of disk reading
     */
    public ReadingState WaitReadingWithRarePowerChecks()
    {
        boolean isReadingNow;

        //Until reading is finished
        isReadingNow = __ReadInCacheThread.IsReadingNow();
        ReadingState result = (isReadingNow) ? ReadingState.IsReading : ReadingState.Finished;
        int time = 0;
        while (isReadingNow)
        {
            if (IsAborted())
            {
                CancelAbortCurrentOperation();
                // An abort reports Finished, not a separate state.
                result = ReadingState.Finished;
                RestartThreads();
                break;
            }
            else
            {
                // time starts at 0, so power is checked on the first pass and then roughly every
                // 100 ms of 1 ms sleeps.
                if ((time % 100) == 0)	//each 100 iterations CheckPowerOnChannel
                {
                    SCSIResult scsiResult = GetPowerOnChannel();
                    if (scsiResult != SCSIResult.scsiOk)
                    {
                        RestartThreads();
                        // GetPowerOnChannel returns only scsiOk or one of the two power-off codes,
                        // so anything other than source power off means the target.
                        result = (scsiResult.equals(SCSIResult.sourcePowerOff)) ?
                        ReadingState.SourcePoweredOff : ReadingState.TargetPoweredOff;
                        isReadingNow = false;
                        break;
                    }
                }				
                Helper.ThreadSleep(1);
                time++;
                isReadingNow = __ReadInCacheThread.IsReadingNow();
                result = (isReadingNow) ? ReadingState.IsReading : ReadingState.Finished;
            }
        }
        return result;
    }
    
    /**
     * Runs in the common thread and returns result
     * @param command
     * @return 
     */
    protected SCSIResult RunInCommonThread(final ATADiskCommand command)
    {
        SCSIResult result = SCSIResult.scsiOk;

        // SetAction must come before Notify so the woken common thread finds the action.
        __CommonThread.SetAction(new IMethodInvoker()
        {
            @Override
            public Object Run(Object... params)
            {
                command.run();
                return command.Result();
            }
        },
        new Object[0]);

        __CommonThread.Notify(new Object[0]);

        SCSIResult threadRes = WaitCommonThreadResult();
        if (threadRes == SCSIResult.scsiOk)
        {
            // Reads produce a CopyBuffer and writes a SCSIResultWithData. A buffer without a
            // result counts as scsiError, and any other value, including none, counts as
            // scsiAborted.
            if (__CommonThread.Result() instanceof CopyBuffer)
            {
                CopyBuffer buffer = (CopyBuffer)(__CommonThread.Result());
                result = (buffer.Result() == null) ? SCSIResult.scsiError : buffer.Result().SCSIResult();
            }
            else if (__CommonThread.Result() instanceof SCSIResultWithData)
            {
                SCSIResultWithData resWithData = (SCSIResultWithData)(__CommonThread.Result());
                result = resWithData.SCSIResult();
            }
            else
            {
                //Result was not given
                result = SCSIResult.scsiAborted;
            }
        }
        else
        {
            result = threadRes;
        }
        
        return result;
    }
    
    /**
     * Dispatches thread and waits its completion or interruption
     * @param command
     * @return 
     */
    protected SCSIResult RunInThread (ATADiskCommand command)
    {
        Thread thread = new Thread(command, ATADiskCommand.THREAD_THAT_USES_COMMON_BUFFERS);
        // As a daemon, a command stuck in native I/O does not keep the JVM alive.
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY - 1);
        thread.start();
        SCSIResult result = SCSIResult.scsiOk;
        // The loop polls without a sleep of its own; the only pause is the 1 ms in
        // GetPowerOnChannel while a read or write flag is set. The value returned comes from the
        // last check, so a command that ends normally yields scsiOk and its outcome must be taken
        // from command.Result().
        while (IsThreadRunning(thread))
        {
            //If because of some reason a thread wasn't aborted
            result = InterruptThreadIfAborted(thread);
        }
        return result;
    }

    /**
     * Returns the buffer read by the command, processed depending on disk mode, or an aborted one if there is none
     * @param LBA read LBA
     * @param LBCount read LBCount
     * @param sectorSize 
     * @return buffer that was read or error
     */
    protected CopyBuffer ProcessReadingResult(ScsiReadSectorsCommand command, long LBA,
                                             int LBCount, int sectorSize)
    {
        CopyBuffer result = (CopyBuffer) command.Result();
        if (result == null)
        {
            // With no buffer there is no data; an aborted result with 0 bytes is returned instead.
            return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiAborted, 0));
        }

        ProcessReadResultDependingOnMode(result, LBA, LBCount, sectorSize);

        return result;
    }

    /**
     * Takes CopyBuffer which corresponds to given BlockOfSectors object.
     * The method removes the CopyBuffer from the __ReadingCache.
     * @param block given as the key for __ReadingCache.
     * @return the CopyBuffer if it was found and null otherwise
     */
    private CopyBuffer TakeOut(BlockOfSectors block)
    {
        CopyBuffer result = null;
        List<CopyBuffer> list = __ReadingCache.get(block);
        if (!list.isEmpty())
        {
            // Exactly one stored copy is removed, so further copies of the same block stay for
            // other consumers.
            result = list.get(0);
            __ReadingCache.remove(block, result);
        }
        return result;
    }

    
    /**
     * reads data from read cache, if it is possible, waiting while reading in cache is going on
     * @param LBA
     * @param LBCount
     * @return 
     */
    private CopyBuffer TryGetSectorsFromCache(long LBA, int LBCount, int sectorSize)
    {
        CopyBuffer result = null;
        // The lookup key uses 0 as its third value, as all lookups in this class do.
        BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0L);
        result = TakeOut(blockOfSectors);
        if (result == null)
        {
            //Take from cache (can be result == null) and wait till reading is finished
            while (result == null && __ReadInCacheThread.IsReadingNow()) {
                result = TakeOut(blockOfSectors);
            }
        }
        if (result != null)
        {
            ProcessReadResultDependingOnMode(result, LBA, LBCount, sectorSize);
        }
        return result;
    }

    /**
     * Setting parameters for reading command. The reading command will be executed after receiving PerformReadingInCache instruction.
     * @param LBA index OF LB to start reading from
     * @param LBCount number OF LBs to be read
     * @param bytesPerLB size of 1 LB in bytes
     * @param mode, the last reading mode
     * @param runRecoveryIfTimeout, the recovery flag of the reading parameters  
     */
    private void SetReadingCommand(long LBA, int LBCount, int bytesPerLB, IOMode mode, boolean runRecoveryIfTimeout)
    {
        // A single command object is reused, so the reading thread must not be running it;
        // PlanReadingInCache waits first. The timeout is reset to DEFAULT_TIMEOUT until
        // PerformReadingInCache sets the real one.
        if (__PlannedCacheReadCommand == null) {
            __PlannedCacheReadCommand = CreateReadSectorsCommand(LBA, LBCount, bytesPerLB, mode, runRecoveryIfTimeout);
        } else {
            __PlannedCacheReadCommand.Set(LBA, LBCount, bytesPerLB, mode, DEFAULT_TIMEOUT, runRecoveryIfTimeout);
        }
    }
    
    /**
     * Adds the target disk at given channel and device index to diskArray if its bit is set in the mask
     * @return index for the next disk
     */
    private int TryAddTargetDisk(ATADisk[] diskArray, byte imagingTargetMask, int target, int index, int channelIndex, int deviceIndex)
    {
        // Bits 0, 1 and 2 select the master device of SATA channels 1, 2 and 3, and channel 0 is
        // never a target here. A mask of 5 (binary 101) yields channel 1 and channel 3.
        int bit = 1 << target;
        if ((imagingTargetMask & bit) == bit)
        {
            diskArray[index] = (ATADisk) SATAController().Channels().get(channelIndex).Devices()[deviceIndex];
            index++;
        }
        return index;
    }
        
    /**
     * Processes result of reading of LBA LBCount sectors of size, equal to sectorSize
     * @param result result, in this method - buffer, which was filled with data
     * @param LBA LBA read
     * @param LBCount LBCount read
     */
    private void ProcessReadResultDependingOnMode(CopyBuffer result, long LBA, int LBCount, int sectorSize)
    {
        // Modes can be combined, so both branches may run for one buffer.
        if (__Modes.contains(ATADiskMode.ImagingSourceToTarget))
        {
            AddSectorsToWriteForTargets(result, LBA, LBCount, sectorSize);
        }
        if (__Modes.contains(ATADiskMode.ImagingSourceToHost) || __Modes.contains(ATADiskMode.Standard))
        {
            //ATAGUIServer will take it and send if it is good or stop reading if it is not
            __ReadBufferToBeSent = result;

        }
    }
    
    /**
     * Adds sectors (LBA, LBCount) to write for other connected target disks: ImagingTargetMask()
     * @param copyBuffer pointer to array of sectors. The client must guarantee, that the pointer is not null
     * @param LBA LBA to be written
     * @param LBCount LBCount to be written
     * @param sectorSize the size of sector of LBCount
     */

    protected void AddSectorsToWriteForTargets(CopyBuffer copyBuffer, long LBA, int LBCount, int sectorSize)
    {
        // A freed buffer has nothing to pass on.
        if (copyBuffer.IsFree()) {
            return;
        }
        
        SCSIResultWithData scsiResultWithData = copyBuffer.Result().CloneWithoutData();
        copyBuffer.Fill(scsiResultWithData, copyBuffer.Result().BytesProcessed());
        // A failed read is overwritten with the pattern, for LBCount sectors of sectorSize, before
        // any target sees it.
        if ((!copyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)) && MustUnreadableSectorsBeWritten())
        {
            if (copyBuffer.IsStaticByteBuffer())
            {
                Helper.FillByteDataWithPattern(copyBuffer.ByteBuffer(), __UnreadableSectorsPattern, LBCount, sectorSize);
            }
            else
            {
                Helper.FillByteDataWithPattern(copyBuffer.ByteData(), __UnreadableSectorsPattern, LBCount, sectorSize);
            }
        }
        BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0L);
        ATADisk[] targetDisks = GetTargetDisks(__ImagingTargetMask);

        // Every target receives the same buffer instance; no target gets its own copy.
        for (ATADisk disk : targetDisks)
        {
            disk.AddSectorsToWrite(blockOfSectors, copyBuffer);
        }
    }
    
    /**
     * Returns the target disks selected by the mask
     * @param imagingTargetMask
     * @return 
     */
    public ATADisk[] GetTargetDisks(byte imagingTargetMask)
    {
        //total num of disks except source
        ATADisk[] result = new ATADisk[Integer.bitCount(imagingTargetMask)];
        int index = 0;

        // The array length counts every set bit, but only bits 0 to 2 fill an entry, so callers
        // must keep the mask within those bits. InitializeImagingParameters rejects negative
        // masks, whose sign extension would make bitCount return up to 32.
        index = TryAddTargetDisk(result, imagingTargetMask, 0, index, 1, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 1, index, 2, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 2, index, 3, 0);

        return result;
    }

    /**
     * Checks power and abort state; if power is lost or operation was aborted, interrupts the thread
     * and recovers the disk
     * @param thread thread to interrupt
     * @return result of the check
     */
    SCSIResult InterruptThreadIfAborted(Thread thread)
    {
        SCSIResult scsiResult = SCSIResult.scsiOk;
        // The lock stops concurrent callers from running the abort handling twice for one abort;
        // __LockObject is used nowhere else in this class.
        synchronized (__LockObject)
        {
            scsiResult = GetPowerOnChannel();
            if (scsiResult != SCSIResult.scsiOk)
            {
                // Lost power raises the abort flag so the abort handling below covers it too.
                AbortCurrentOperation();
            }
            if (IsAborted())
            {
                scsiResult = SCSIResult.scsiAborted;
                CancelAbortCurrentOperation();
                // Unregistering before RunAutoRecoveryIfTimeout lets the recovery register the
                // disk afresh after the channel reset.
                thread.interrupt();
                UnregisterFromLinux();
                RunAutoRecoveryIfTimeout(true);
            }
        }
        return scsiResult;
    }

    /**
     * @return true if a thread has not terminated yet, otherwise false
     */
    boolean IsThreadRunning(Thread thread)
    {
       // A thread in state NEW also counts as running, so callers start it before polling.
       return !thread.getState().equals(Thread.State.TERMINATED);

    }

    /**
     * Returns, whether the object is registered in Linux running on the host
     * @return the result
     */
    @Override
    public boolean IsRegisteredInOS()
    {
        String directorySuffix = GetDirectorySuffix();

        File classFile = new File(SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix);

        // The letter is looked up lazily here. If it is still unknown, the device file checked is
        // /dev/sd-.
        if (DeviceLetter() == NO_DEVICE_LETTER) {
            //It is possible if manual commands registered disk again
            //and disk was added to an already running program as a new one
            //the constructor doesn't initialize this class in such situations
            InitializeDeviceLetter(false);
        }
        File deviceFile = new File(SCSI_DEVICE_FILE_PREFIX + DeviceLetter());

        boolean result = classFile.exists() && deviceFile.exists();

        return result;
    }

    /**
     * Returns device handle
     * @return device handle
     */
    public int DeviceHandle()
    {
        return __DeviceHandle;
    }

    /**
     * Removing virtual scsi device which is used by system in its occasions
     */
    public void UnregisterInOS() throws IOException
    {
        String command;
        String directorySuffix;
        Process p;

        synchronized (LinuxOperationLock())
        {
            // The handle is closed first so no open handle remains on the device being deleted.
            Close(__DeviceHandle);
            __SectorsToWrite.clear();
            __ReadingCache.clear();

            directorySuffix = GetDirectorySuffix();

            // For device id 2 as slave this gives: echo 1 >
            // /sys/class/scsi_device/2:0:1:0/device/delete.
            command = String.format(UNREGISTER_COMMAND_TEMPLATE, __OSDeviceId, directorySuffix);
            String[] cmds = new String[3];
            cmds[0] = BASH_COMMAND;
            cmds[1] = BASH_COMMAND_OPTION;
            cmds[2] = command;

            p = Runtime.getRuntime().exec(cmds);
            try {
                p.waitFor();
            } catch (InterruptedException ex) {
                AtolaLogger.WriteError("ATADisk.UnregisterInOS: " + ex.toString());
            } finally {
                // The letter is reset in finally so it is cleared even when the wait is
                // interrupted.
                __DeviceLetter = NO_DEVICE_LETTER;
            }

            // The pause happens while the Linux lock is held, so the next register or unregister
            // call starts no sooner than 1.5 seconds after the delete.
            Helper.ThreadSleep(DEVICE_REGISTRATION_DELAY);
        }
    }

    /**
     * Register scsi device which is used by system in its occasions
     */
    void RegisterInOS() throws IOException
    {
        String command;
        Process p;
        synchronized (LinuxOperationLock())
        {
            // For device id 2 this gives: echo 0 0 0 > /sys/class/scsi_host/host2/scan. No delay
            // follows here; RegisterInLinuxWithoutClearingCache can add 5 seconds.
            command = String.format(REGISTER_COMMAND_TEMPLATE, __OSDeviceId);
            String[] cmds = new String[3];
            cmds[0] = BASH_COMMAND;
            cmds[1] = BASH_COMMAND_OPTION;
            cmds[2] = command;
            p = Runtime.getRuntime().exec(cmds);
            try {
            
                p.waitFor();
            } catch (InterruptedException ex) {
                AtolaLogger.WriteError("ATADisk.RegisterInOS: " + ex.toString());
            } catch (IllegalMonitorStateException  ex) {
                AtolaLogger.WriteWarning("ATADisk.RegisterInOS: Didn't manage to wait till the end of p.wait()");
            }
        }
    }

    /**
     * Sets the parameters of reading command. All calculations are held within the ReadInCacheThread. No SCSI command is executed here.
     * @param runImmediately If it is true and the last read result was OK, reading in cache is started at once
     * @param location Location of device of reading command
     * @param LBA Starting address of LBs of reading command
     * @param LBCount Number of LBs reading command
     * @param bytesPerLB Size in bytes of one LB
     * @param mode Encodes, either hard read mode is required or just standard
     * @param timeout Timeout of reading command
     * @param runRecoveryIfTimeout Encodes, what to do if the __PlannedCacheReadCommand times out
     * @return result of WaitReading(): true if previous reading is still going on, otherwise false.
     *         __PlannedCacheReadCommand instance is initialized, though the reading command itself is not executed until PerformReadingInCache()
     */
    public boolean PlanReadingInCache(
	boolean runImmediately,
        ATADeviceLocation location,
        long LBA,
        int LBCount,
        int bytesPerLB,
        IOMode mode,
        int timeout,
	boolean runRecoveryIfTimeout)
    {
        boolean result = true;
         
        // Waiting first matters because the next line reuses the single __PlannedCacheReadCommand,
        // which must not change while the reading thread runs it. On abort or power loss
        // WaitReading also restarts the threads and unregisters the disk.
        result = WaitReading();
        
        SetReadingCommand(LBA, LBCount, bytesPerLB, mode, runRecoveryIfTimeout);
        
        // A null last result also counts as not OK, so nothing starts immediately until
        // SetLastReadResult has stored scsiOk.
        if (runImmediately && __LastReadResult == SCSIResult.scsiOk)
        {
            PerformReadingInCache(timeout);
        }
        else
        {
            if (__Modes.contains(ATADiskMode.ImagingSourceToHost))
            {
                //Send GUI, that block is being read
                CopyBuffer cb = new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
                BlockOfSectors block = new BlockOfSectors(LBA, LBCount);
                // The listener must be set through SetBlockReadInCacheListener before host imaging
                // is used; it is dereferenced here and in PutBlockToReadCache.
                __BlockReadInCacheListener.Received(cb, block);
                // The value false marks a block announced as Postponed but not yet read.
                // PutBlockToReadCache turns it to true once the background read delivers it.
                __PostponedReadBlocks.put(block, false);
            }
        }
        return result;
    }

    public void InitializeImagingParameters(EnumSet<ATADiskMode> modeSet, byte targetIndexMask,
                                           String unreadableSectorsPattern,
                                           boolean calculateHash, HashType hashType)
    {
        if (modeSet == null) throw new IllegalArgumentException("modeSet");
        if (unreadableSectorsPattern == null) throw new IllegalArgumentException("unreadableSectorsPattern");
        if (hashType == null) throw new IllegalArgumentException("hashType");
        
        if (targetIndexMask < 0) throw new IllegalArgumentException("targetIndexMask < 0");
        // A negative byte means bit 7 is set. Disk-to-disk mode needs at least one target bit.
        if ((targetIndexMask < 1) && modeSet.contains(ATADiskMode.ImagingSourceToTarget))
        {
            throw new IllegalArgumentException("targetIndexMask < 1 && modeSet.contains(ATADiskMode.ImagingSourceToTarget)");
        }
        
        __ImagingTargetMask = targetIndexMask;
        ChangeDiskMode(modeSet);
        __UnreadableSectorsPattern = unreadableSectorsPattern;
        // Caches are cleared after the mode change so no block cached under the old mode is served
        // under the new one.
        ClearAllCaches();
        if (calculateHash) {
            __WritingThread.CreateCalculator(hashType);
        }
    }

    /**
     * The method is used only at disk-to-disk copying !
     * Sets said mask for currently connected disk only !
     * @param targetMask mask allocated for a disk, values from 0 to 7  
     */
    public void SetImagingTargetMask(byte targetMask)
    {
        __ImagingTargetMask = targetMask;
    }

    /**
     * The method is used to remove block from RAM cache, which can be very big.
     * The method MUST be invoked after any operation with it is completed to avoid OutOfMemory situation
     */
    public void RemoveBlockFromSectorsToWrite(long LBA, int LBCount)
    {
        BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0L);
        // The block is removed even when it is not found. A found buffer goes back to
        // CopyBufferManager and must not be used afterwards.
        CopyBuffer copyBuffer = __SectorsToWrite.get(blockOfSectors);
        if (copyBuffer == null) {
            AtolaLogger.WriteWarning (
                    "RemoveBlockFromSectorsToWrite(): CopyBuffer is not found in __SectorsToWrite");
        }
        __SectorsToWrite.remove(blockOfSectors);
        if (copyBuffer != null) {
            CopyBufferManager.Instance().Free(copyBuffer);
        }
    }

    /**
     * Passes checksum calculation state to the writing thread
     * @param checksumState 
     */
    public void UpdateChecksumCalculationState(byte[] checksumState)
    {
        if (checksumState == null)
        {
            throw new IllegalArgumentException("checksumState");
        }
        __WritingThread.UpdateChecksumCalculationState(checksumState);
    }

    public byte[] GetChecksumCalculationState()
    {
        return __WritingThread.GetChecksum();
    }

    /**
     * when client is done it must invoke this method to let Class quit this mode or close instance
     */
    @Override
    public byte[] StopDiskToDiskCopying()
    {
        __ImagingTargetMask = 0;
        // The checksum is taken before the calculator is stopped.
        byte[] result = __WritingThread.GetChecksum();
        __WritingThread.StopChecksumCalculator();
        ChangeDiskMode(EnumSet.of(ATADiskMode.Standard));
        ClearAllCaches();
        return result;
    }

    /**
     * Sets the current disk modes combination. As writing and reading must be acted differently depending on
     * the current combination of modes, so it is important to set the modes properly
     * @param modes
     */
    public void ChangeDiskMode(EnumSet<ATADiskMode> modes)
    {
        if (modes == null)
        {
            throw new IllegalArgumentException("modes");
        }
        __Modes = modes;
    }

    /**
     * Stops reading in cache thread and clears all caches
     */
    @Override
    public void Uninstall()
    {
        if (__ReadInCacheThread != null) {
            __ReadInCacheThread.Stop();
        }
        ClearAllCaches();
    }

    /**
     * The method is invoked from copybuffers or writing thread and adds result in cache indicating, that
     * sectors at (LBA, LBACount) were written with result => for better performance
     * @param result result of writing command
     * @param LBA LBA of writing command
     */
    void AddWrittenSectorToCache(SCSIResultWithData result, long LBA)
    {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        // __WritingCache is a plain ArrayList; this add and FlushDiskToDiskCopyModeState both hold
        // its monitor.
        synchronized (__WritingCache) {
            // A confirmed write of the kept block ends the fallback used in WriteSectors.
            if (IsLastNotWrittenBlockWasWritten(LBA, result)) {
                __LastNotWrittenLBA = -1;
                __LastNotWrittenData = null;
            }
            __WritingCache.add(result);
        }
    }

    /**
     * Invoked to get result of disk-to-disk copying. The method must be used when copying sectors to other disks
     * and the source disk must get information about result of this operation <b>!</b> 
     * The client is responsible for waiting while
     * WritingNow() method returns true
     * @return all successful writing operations along with the indicator if some were not yet done
     */
    public SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        SCSIWritingResultSet result = null;
        SCSIResultWithData[] resultsWithData;
        synchronized (__WritingCache)
        {
            // Copying and clearing under one lock reports every result exactly once. The writing
            // flag tells the caller whether more may still come.
            resultsWithData = Helper
                     .ConvertToArray(__WritingCache, SCSIResultWithData.class);            

            result = new SCSIWritingResultSet(resultsWithData, __WritingThread.IsWritingNow());

            __WritingCache.clear();			
        }
        return result;
    }

    /**
     * Unregisters disk from linux, if it was registered
     */
    @Override
    public void UnregisterFromLinux()
    {
        super.UnregisterFromLinux();
        try {
            if (IsRegisteredInOS()) {
                UnregisterInOS();
            }
        } catch (IOException ex) {
            AtolaLogger.WriteError("ATADisk.UnregisterIfAvailalble: " + ex.toString());
        }
    }

    /**
     * Registers disk to linux involving scsi_generic and sd driver. Must be used if previous hard reset was executed
     * by AtolaEngine and it is necessary to re-send commands to disk by AtolaEngine
     */
    @Override
    public void RegisterInLinux()
    {
        super.RegisterInLinux();
        synchronized (__ReadingCache)
        {
            __ReadingCache.clear();
        }     
        
        RegisterInLinuxWithoutClearingCache(false);
    }

    /**
     * The method is invoked if it is necessary to register/unregister disk in OS without clearing cache
     * Invoked to register disk again when a disk was failed or to update its states
     * The method must not be used by external clients.
     */
    public void RegisterInLinuxWithoutClearingCache(boolean waitAfterRegistration)
    {
        try {
            if (__DeviceLetter == NO_DEVICE_LETTER) {
                InitializeDeviceLetter(false);
            }
            if (__DeviceHandle > 0) {
                Close(__DeviceHandle);
            }
            // Clearing the letter forces it to be looked up again after registration, since the
            // kernel can give the re-registered disk a different letter.
            __DeviceLetter = NO_DEVICE_LETTER;		
            RegisterInOS();
            if (waitAfterRegistration) {
                Helper.ThreadSleep(5000);
            }
            if (__DeviceLetter == NO_DEVICE_LETTER) {
                InitializeDeviceLetter(false);
            }
            // InitializeFields drops the planned read and the kept write buffer, so a plan made
            // before re-registration is never run.
            InitializeFields();
        } catch (IOException ex) {
            AtolaLogger.WriteError("ATADisk.RegisterIfNotAvailable: " + ex.toString());
        }
    }

    /**
     * Opens device and returns its handle
     * @return device handle
     */
    public int OpenDevice(boolean readMode, boolean writeMode)
    {
        int deviceId;
        File deviceFile;
        // The lock is static, so opening and closing are serialized across all ATADisk instances.
        synchronized (__OpenCloseDeviceLockObject) {
            // Only handles above zero are reused, Close skips only negative ones, and -1 means no
            // open handle.
            if (__DeviceHandle > 0) {
                return __DeviceHandle;
            }

            if (__DeviceLetter == NO_DEVICE_LETTER) {
                InitializeDeviceLetter(false);
            }

            if (__DeviceLetter == NO_DEVICE_LETTER) {
                throw new UnsupportedOperationException("Drive letter is not initialized. Disk must be registered by one of InsightHelper methods.");
            }

            deviceId = -1;
            int tryings = 0;
            // There are up to 10 attempts with a 500 ms pause after each -1, about 5 seconds in
            // all. Other negative values are retried without a pause.
            while (deviceId < 0 && tryings < 10) {				
                deviceId = Native.OpenDevice(__DeviceLetter, readMode, writeMode);
                tryings++;
                if (deviceId == -1) { //retry after a short pause
                    Helper.ThreadSleep(500);
                }
            }
            if (deviceId < 0) {
                deviceFile = new File(SCSI_DEVICE_FILE_PREFIX + __DeviceLetter);
                if (deviceFile.exists()) {
                    throw new UnsupportedOperationException("Unable to open device: deviceId < 0 after OpenDevice()");
                } else {
                    throw new UnsupportedOperationException("Unable to open device. Device file '"
                            + SCSI_DEVICE_FILE_SHORT_PREFIX + __DeviceLetter + "' doesn't exist!");
                }
            }
            __DeviceHandle = deviceId;
            return deviceId;
        }
    }

    /**
     * Closes device with given handle
     * @param deviceId handle of device
     */
    public void Close(int deviceId)
    {
        if (deviceId < 0) {
            return;
        }
        synchronized (__OpenCloseDeviceLockObject) {
            Native.CloseDevice(deviceId);
            // The stored handle is reset whatever handle was passed in.
            __DeviceHandle = -1;
        }
    }

    /**
     * Returns letter of drive names, e.g., if physical ATADisk is connected to slave port sdd, then 'd' will be returned
     * @return
     */
    public char DeviceLetter()
    {
        return __DeviceLetter;
    }

    /**
     * Inquiry command is not supported by this class
     * @param LUN value of field
     * @param location ATA device location on channel
     * @param pageCode value of field
     * @param allocationLength value of field
     * @param control value of field
     */
    @Override
    public byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength, byte control)
                            throws ATADeviceException
    {
        throw new UnsupportedOperationException("Inquiry");
    }

    /**
     * ReadCapacity command is not supported by this class
     * @param LUN value of field LUN in ReadCapacity command
     * @param location value of field
     * @param control value of field
     * @param LBA value of field
     */
    @Override
    public SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA)
                                                throws ATADeviceException
    {
        throw new UnsupportedOperationException("ReadCapacity");
    }

    /**
     * Writes LBCount sectors of sectorSize size into disks magnetic layer starting from LBA
     * @param byteData
     * @param LBA the address of first block to be copied
     * @param LBCount number of LBs to copy
     * @param bytesPerLB size of 1 LB in bytes (typically 512)
     * @return result of operation
     * @throws ATADeviceException 
     */
    @Override
    public SCSIResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount, int bytesPerLB)
                                                    throws ATADeviceException
    {
        ScsiWriteSectorsCommand command;
        SCSIResultWithData result;
        if (byteData == null){
            throw new IllegalArgumentException("byteData");
        }
        // In disk-to-disk copy mode byteData is not written and only has to be non-null. The data
        // comes from the buffer the source disk queued in __SectorsToWrite for this block.
        if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
            BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0L);
            CopyBuffer readingBuffer = __SectorsToWrite.get(blockOfSectors);
            __SectorsToWrite.remove(blockOfSectors);

            if (readingBuffer == null) {
                AtolaLogger.WriteWarning(blockOfSectors.toString() + ". " +
                        "WriteSectors(): readingBuffer is null. It wasn't found in __Sectors to write");
                // If the block is missing from the queue, the buffer kept from the previous call
                // is used once and then forgotten. A miss with nothing kept returns scsiTimeout
                // with 0 bytes.
                if(__LastNotWrittenData == null) {
                    AtolaLogger.WriteInfo("Block of sectors was not read: LBA - "
                            + LBA + ", LBCount = " + LBCount);
                    return new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
                }
                else {
                    readingBuffer = __LastNotWrittenData;
                    __LastNotWrittenData = null;
                    __LastNotWrittenLBA = -1;
                }
            } else {
                __LastNotWrittenData = readingBuffer;
                __LastNotWrittenLBA = LBA;
            }
            //Wait until the previous writing is finished
            boolean isWritingNow;
            SCSIResult scsiResult;
            // The writing thread uses the single __WritingCommand object, so it must be idle
            // before SetWritingCommand changes that object. While it is busy, power is checked
            // after each wait of roughly 400 ms, and all threads are restarted if power is gone.
            while (__WritingThread.IsWritingNow())
            {
                isWritingNow = WaitWritingOptimized();
                if (isWritingNow) //Still writing: check power
                {
                    scsiResult = GetPowerOnChannel();
                    if (scsiResult != SCSIResult.scsiOk)
                    {
                        RestartThreads();
                        return new SCSIResultWithData(scsiResult, 0);
                    }
                }
            }
            SetWritingCommand(readingBuffer, LBA, LBCount, bytesPerLB);
            // Command and writing flag are set before the notify so the woken thread sees both.
            // Setting the flag here also makes IsWritingNow true at once, which is what the next
            // call waits on.
            __WritingThread.SetCommand(__WritingCommand);
            __WritingThread.SetWritingNow();
            synchronized (__WritingMonitor) //let it do writing
            {
                __WritingMonitor.notify();
            }
            // This success is provisional. It reports the full byte count, for example 256 LBs of
            // 512 bytes gives 131072, before the writing thread has touched the disk. The real
            // outcome reaches __WritingCache through AddWrittenSectorToCache and is collected by
            // FlushDiskToDiskCopyModeState.
            result = new SCSIResultWithData(SCSIResult.scsiOk, __WritingCommand.LBCount() * __WritingCommand.BytesPerLB());
       }
        else {
            command = CreateWriteSectorsCommand(byteData, LBA, LBCount, bytesPerLB);
                SCSIResult scsiResult = SCSIResult.scsiError;
                try
                {
                    // While this flag is set, GetPowerOnChannel pauses 1 ms per call. The finally
                    // resets it even if the command throws.
                    __IsWritingUsingOtherThreads = true;
                    scsiResult = RunInCommonThread(command);
                }
                finally
                {
                    __IsWritingUsingOtherThreads = false;
                }
                // Power loss and abort return at once without looking at the command's result.
                if (scsiResult == SCSIResult.sourcePowerOff || scsiResult == SCSIResult.targetPowerOff
                        || scsiResult == SCSIResult.scsiAborted) {
                    return new SCSIResultWithData(scsiResult, 0);
                }
                result = ((SCSIResultWithData) command.Result());
                // Direct writes do not pass through the writing thread, so its hash is updated
                // here.
                if (__WritingThread.IsChecksumBeingCalculated()) {
                    __WritingThread.UpdateHashCalculation(command);
                }
        }
        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        } else {
            return result;
        }
    }

    /**
     * Writes LBCount sectors of sectorSize size into disks magnetic layer starting from LBA
     * @param copyBuffer
     * @param LUN
     * @param location
     * @param LBA
     * @param LBCount
     * @param control
     * @param bytesPerLB
     * @return
     */
    public SCSIResultWithData WriteSectors(CopyBuffer copyBuffer, byte LUN, ATADeviceLocation location, long LBA,
                                           int LBCount, byte control, int bytesPerLB)
                                           throws ATADeviceException
    {
	SCSIResultWithData result;
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }

        if (copyBuffer == null)
        {
            throw new IllegalArgumentException("copyBuffer");
        }

        ScsiWriteSectorsCommand command = CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, bytesPerLB);
        SCSIResult scsiResult;

	try
        {
            __IsWritingUsingOtherThreads = true;
            scsiResult = RunInCommonThread(command); // command runs here
        } finally
        {
            __IsWritingUsingOtherThreads = false;
        }
        if (scsiResult == SCSIResult.sourcePowerOff || scsiResult == SCSIResult.targetPowerOff
                || scsiResult == SCSIResult.scsiAborted) {
            return new SCSIResultWithData(scsiResult, 0);
        }

        result = (SCSIResultWithData) command.Result();
        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }

        return result;
    }

    public CopyBuffer ReadSectorsIgnoringDiskMode(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException
    {
        // LBs are fixed at 512 bytes here. With useAtaDiskMode false, the read cache and postponed
        // blocks are bypassed and the block is always read directly, but the result still goes
        // through ProcessReadingResult.
        return ReadSectors(LBA, LBCount, ATAConstants.STANDARD_SECTOR_SIZE, mode, timeOut, true, false);   //AddSectorsToWrite() will not be executed
    }

    /**
     * Reads LBCount sectors of sectorSize size into disks magnetic layer starting from LBA
     * @param LBA the address of first block to be copied
     * @param LBCount number of LBs to copy
     * @param mode Encodes, either hard read mode is required or just standard
     * @param bytesPerLB size of 1 LB in bytes (typically 512)
     * @param timeOut
     * @return buffer filled with data and command result or empty buffer (Valid = false) and throws and exception
     * @throws  ATADeviceException
     */
    @Override
    public CopyBuffer ReadSectors(long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeOut) throws ATADeviceException
    {
        return ReadSectors(LBA, LBCount, bytesPerLB, mode, timeOut, true, true);
    }

    /**
     * Similar to method with 5 parameters, with explicit recovery and disk mode flags
     * @param LBA the address of first block to be copied
     * @param LBCount number of LBs to copy
     * @param bytesPerLB size of 1 LB in bytes (typically 512)
     * @param mode Encodes, either hard read mode is required or just standard
     * @param timeOut
     * @param runRecoveryIfTimeout
     * @param useAtaDiskMode
     * @return buffer filled with data and command result or empty buffer (Valid = false) and throws and exception
     * @throws ATADeviceException 
     */
    public CopyBuffer ReadSectors(long LBA, int LBCount, int bytesPerLB, IOMode mode,
                                  int timeOut, boolean runRecoveryIfTimeout,
                                  boolean useAtaDiskMode)
                                  throws ATADeviceException
    {
        if (mode == null)
        {
            throw new IllegalArgumentException("mode");
        }

        // A pending abort is consumed here. The flag is cleared, and the disk is reset and
        // registered again before scsiAborted with no data is returned.
        if (IsAborted())
        {
            CancelAbortCurrentOperation();
            RunAutoRecoveryIfTimeout(true);

            return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiAborted, 0));
        }
        if (useAtaDiskMode) {
            //Try to get block of sectors from cache and return them if succeeded
            CopyBuffer copyBuffer = TryGetSectorsFromCache(LBA, LBCount, bytesPerLB);
            if (copyBuffer != null) {
                // A cached buffer that was already freed has no data to hand out, so the caller is
                // told Postponed.
                if (copyBuffer.IsFree()) {
                    return new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
                }
                return copyBuffer;
            }
            if (__Modes.contains(ATADiskMode.ImagingSourceToHost)) {
                BlockOfSectors block = new BlockOfSectors(LBA, LBCount);
                Boolean wasBlockRead = __PostponedReadBlocks.get(block);
                // The entry is removed whether or not it was read, so the Postponed answer is
                // given at most once per block.
                __PostponedReadBlocks.remove(block);
                if ((wasBlockRead != null) && wasBlockRead) {
                    return new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
                }
            }
        }

        //Block of sectors was not found in cache: read it directly
        ScsiReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, bytesPerLB, mode, runRecoveryIfTimeout);
        SCSIResult scsiResult;
        command.SetTimeout(timeOut);
        CopyBuffer copyBuffer;
        try
        {
            __IsReadingUsingCommonThread = true;
            scsiResult = RunInCommonThread(command);
            // Mode processing runs before the power and abort codes are checked. In those cases
            // the processed buffer is replaced by an empty one carrying that code.
            copyBuffer = ProcessReadingResult(command, LBA, LBCount, bytesPerLB);
            if (scsiResult == SCSIResult.sourcePowerOff ||
                scsiResult == SCSIResult.targetPowerOff || scsiResult == SCSIResult.scsiAborted)
            {
                return new CopyBuffer(new SCSIResultWithData(scsiResult, 0));
            }
        }
        finally
        {
            __IsReadingUsingCommonThread = false;
        }

        // A freed buffer is reported as scsiOk with 0 bytes.
        if (copyBuffer.IsFree()) {
            return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiOk, 0));
        }
        // Only a successful direct read releases the planned prefetch, so the next block is read
        // in the background while the caller handles this one. After a failed read the plan waits
        // for PerformReadingInCache or a later success.
        if (copyBuffer.Result().SCSIResult() == SCSIResult.scsiOk) {
            //Start the planned reading in cache, if there is one
            PerformReadingInCache(timeOut);
        }

        if (copyBuffer.Result().Exception() != null) {
            throw new ATADeviceException(copyBuffer.Result().Exception());
        }
        return copyBuffer;
    }

    /**
     * Returns the DeviceSignature map related to this instance and clears the original one
     */
    public HashMap<BlockOfSectors, Integer> FlushSignatureFinderResults()
    {
        HashMap<BlockOfSectors, Integer> result;
        if (__WritingThread != null) {
            result = __WritingThread.FlushSignatureFinderResults();
        } else {
            result = new HashMap<BlockOfSectors, Integer>();
        }
        return result;
    }

    public void SetBlockReadInCacheListener(IBlockReceivedListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("listener");
        }
        __BlockReadInCacheListener = listener;
    }

    public IBlockReceivedListener BlockReadInCacheListener()
    {
        return __BlockReadInCacheListener;
    }

    public void SetWritingMode(boolean value)
    {
        __IsWritingUsingOtherThreads = value;
    }

    /**
     * Closes device and stops all the threads of a disk object 
     */
    @Override
    public void Stop()
    {
        StopAllThreads();
        Close(__DeviceHandle);
    }

    /**
     * Sets flag, used to set equivalence between byteBuffer and bytedata internal fields of Copybuffer class
     */
    public void SetByteBufferUsageMode()
    {
        __IsInByteBufferUsageMode = true;
    }

    /**
     * Clears flag, used to set equivalence between byteBuffer and bytedata internal fields of Copybuffer class
     */
    public void ClearByteBufferUsageMode()
    {
        __IsInByteBufferUsageMode = false;
    }

    public boolean IsInByteBufferUsageMode()
    {
        return __IsInByteBufferUsageMode;
    }

    /**
     * Checks if the disk is in either disk to disk copying or imaging to host mode
     */
    public boolean IsInAnyImagingMode()
    {
        return __Modes.contains(ATADiskMode.ImagingSourceToTarget) ||
                __Modes.contains(ATADiskMode.ImagingSourceToHost);
    }

    /**
     * Checks if the disk is in disk to disk copying mode
     */
    public boolean IsInDiskToDiskCopyMode()
    {
        return __Modes != null && __Modes.contains(ATADiskMode.ImagingSourceToTarget);
    }

    /**
     * Aborts currently run operation
     */
    @Override
    public void AbortCurrentOperation()
    {
        super.AbortCurrentOperation();
    }

    /**
     * Queries power on the channel, checking twice if power is off
     * @return scsiOk if power is on, otherwise sourcePowerOff or targetPowerOff
     */
    public SCSIResult GetPowerOnChannel()
    {
        boolean boolResult = false;
        // Each power rail is read a second time before a failure is reported, so one false reading
        // is not treated as power loss.
        if (__Channel.IsTarget(__Location)){
            boolResult = GPIOMediator.Instance().TargetDevicePower();
            if (!boolResult) {
                boolResult = GPIOMediator.Instance().TargetDevicePower();
            }
            if (!boolResult) {
                return SCSIResult.targetPowerOff;
            }
        } else {
            boolResult = GPIOMediator.Instance().SourceDevicePower();
            if (!boolResult) {
                boolResult = GPIOMediator.Instance().SourceDevicePower();
            }
            if (!boolResult) {
                return SCSIResult.sourcePowerOff;
            }
        }
        // The 1 ms pause while a read or write is active keeps the loops that poll this method
        // from spinning at full speed.
        if (IsDiskReading() || IsDiskWriting()) {
            Helper.ThreadSleep(1);
        }
        return SCSIResult.scsiOk;
    }

    /**
     * returns serial number of disk, which is inside Identify data: 20 bytes at offset 20
     * @return 
     */
    public String SerialNumber()
    {
        //From byte 20 to 40
        byte[] serialNumberBytes = new byte[20];

        // IDENTIFY strings have the two bytes of each 16-bit word swapped; bytes 20 to 39 are
        // words 10 to 19. trim drops the padding.
        System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0 , serialNumberBytes.length);
        Helper.SwapWordBytes(serialNumberBytes);

        String result = new String(serialNumberBytes).trim();
        return result;
    }

    /**
     * returns model of disk, which is inside Identify data: 40 bytes at offset 54
     * @return 
     */
    public String Model()
    {
        //54 to 94
        byte[] bytes = new byte[40];

        // Bytes 54 to 93 are words 27 to 46.
        System.arraycopy(__IdentifyData, 54, bytes, 0 , bytes.length);
        Helper.SwapWordBytes(bytes);

        String result = new String(bytes).trim();
        return result;
    }

    /**
     * returns firmware revision of disk, which is inside Identify data: 8 bytes at offset 46
     * @return 
     */
    public String FirmwareRevision()
    {
        //46 to 54
        byte[] bytes = new byte[8];

        // Bytes 46 to 53 are words 23 to 26.
        System.arraycopy(__IdentifyData, 46, bytes, 0 , bytes.length);
        Helper.SwapWordBytes(bytes);

        String result = new String(bytes).trim();
        return result;
    }

    public String ToModelString()
    {
        String model = Model();
        if (!(model == null) && !model.isEmpty() )
            return model + ", " + FirmwareRevision() + ", " + SerialNumber();
        else
            return "";
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ATADisk))
        {
            return false;
        }

        //If Model, Serial Number and Firmware Revision are the same, then disks are thought to represent the same disk
        ATADisk other = (ATADisk)obj;
        // Two objects for the same physical disk compare equal even on different channels.
        boolean result = other.Model().equals(Model()) && other.FirmwareRevision().equals(FirmwareRevision()) &&
            other.SerialNumber().equals(SerialNumber());

        return result;
    }

    @Override
    public int hashCode()
    {
        // A constant hash stays consistent with equals, at the cost of putting every disk in the
        // same hash bucket.
        return 7;
    }

    public boolean MustUnreadableSectorsBeWritten()
    {
        // An empty pattern disables filling of unreadable sectors.
        return __UnreadableSectorsPattern.length() > 0;
    }

    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern)
    {
        if (pattern == null)
        {
            throw new IllegalArgumentException("pattern");
        }
        __UnreadableSectorsPattern = pattern;
    }

    /**
     * Clears both ReadingCache and SectorsToWrite, use it only in case of
     * inconsistent state of reading cache
     */
    public void ClearCaches()
    {
        synchronized (__ReadingCache)
        {
            __ReadingCache.clear();
        }
        synchronized (__SectorsToWrite)
        {
            __SectorsToWrite.clear();
        }
        AtolaLogger.WriteInfo("ReadInCache and SectorToWrite caches were cleared");
    }

    /**
     * Reads block of sectors into buffer
     * @param deviceId device handle to read
     * @param LBA LBA to read
     * @param LBCount LBCount to read
     * @return result of the native read
     */
    public int DoReadSectors(ByteBuffer buffer, int deviceId,  boolean LBA48Supported, boolean useDMA,
            long LBA, int LBCount, int bytesPerLB, int timeout)
    {
        int result = Native.ReadPassThrough
            (buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, bytesPerLB, timeout);

        return result;
    }

    public int DoWriteSectors(ByteBuffer buffer, int deviceId,  boolean LBA48Supported, 
            long LBA, int LBCount, int bytesPerLB)
    {
        // The argument order differs from ReadPassThrough: the handle comes first and the buffer
        // third.
        int result = Native.ScsiWrite
            (deviceId, LBA48Supported, buffer, LBA, LBCount, bytesPerLB);

        return result;
    }

    /**
     * Enabling signature finder and update the SignatureFinder state to
     * existing finder
     * @param signatureTree 
     */
    public void EnableSignatureFinder(byte[] signatureTree)
    {
        if (signatureTree == null)
        {
            throw new IllegalArgumentException("signatureTree");
        }
        // Disabling first replaces any finder already in use.
        DisableSignatureFinder();
        if (__WritingThread != null) {
            __WritingThread.EnableSignatureFinder(signatureTree);
        }
    }

    /**
     * Disable signature finder
     */
    public void DisableSignatureFinder()
    {
        if (__WritingThread != null) {
            __WritingThread.DisableSignatureFinder();
        }
    }

    public void SetLastReadResult(SCSIResult result)
    {
        if (result == null)
        {
            throw new IllegalArgumentException("result");
        }
        __LastReadResult = result;
    }

    public SCSIResult GetLastReadResult() {
        // Null is reported as scsiAborted, but PlanReadingInCache compares the raw field, where
        // null is simply not scsiOk.
        return (__LastReadResult == null) ? SCSIResult.scsiAborted : __LastReadResult;
    }

    public void RunAutoRecoveryIfTimeout(boolean clearReadInCache)
    {
        // No reset is done through an IDE bridge or on a forensic unit.
        if (Channel() instanceof IDEBridgeChannel || DeviceRecognizer.IsForensicUnit()) {
            return;
        }
        Channel().Reset(Location());
        // The disk is registered again only if WaitRDY reports it ready.
        ATAResult waitResult = WaitRDY(10000);
        if (waitResult == ATAResult.ataOk) {
            RecoverDiskForLinux(clearReadInCache);
        }
    }

    /**
     * 
     * @param clearReadInCache indicates whether read cache must be cleared or not
     * @return
     */
    public ATAIdentifyStatus RecoverDiskForLinux(boolean clearReadInCache)
    {
        ATAIdentifyStatusWithData idStatus = Channel().IdentifyDevice(Location(), DEFAULT_TIMEOUT);
        // Only a disk that answers IDENTIFY is registered again; clearReadInCache decides whether
        // prefetched blocks survive.
        if (idStatus.Status() == ATAIdentifyStatus.idsDiskDetected) {
            if (clearReadInCache) {
                RegisterInLinux();
            } else {
                RegisterInLinuxWithoutClearingCache(false);
            }
        }
        return idStatus.Status();
    }

   /**
     * The method queries power, and queries it once more if it was reported off
     * @return true if power is on
     */
    public boolean CheckPowerTwice()
    {
        if (Channel().IsTarget(__Location)) {
            // Unlike GetPowerOnChannel, this adds no pause while I/O is active.
            if (!GPIOMediator.Instance().TargetDevicePower()) {
                return GPIOMediator.Instance().TargetDevicePower();
            }
        } else {
            if (!GPIOMediator.Instance().SourceDevicePower()) {
                return GPIOMediator.Instance().SourceDevicePower();
            }
        }
        return true;
    }

    public void SetPower(boolean value)
    {
        if (Channel().IsTarget(__Location)) {
            GPIOMediator.Instance().SetTargetDevicePower(value);
        } else {
            GPIOMediator.Instance().SetSourceDevicePower(value);
        }
    }

    /**
     * Frees all buffers of CopyBufferManager singleton class.
     * Invoked when all disks are uninstalled due to any reason. Must not be
     * invoked ing any other situation as it will practically affect writing cache
     */
    public void FreeAllCopyBuffers()
    {
        // The manager is a singleton, so this frees the buffers of every disk, including those
        // queued for writing.
        CopyBufferManager.Instance().FreeAll();
    }

    /**
     * Returns the mask covering the disks to which sectors will be sent
     * @return the mask
     */
    public byte ImagingTargetMask()
    {
        return __ImagingTargetMask;
    }

    /**
     * Returns the number of disks to which sectors will be sent
     * @return 
     */
    public byte ImagingTargetCount()
    {
        // This counts set bits; a mask of 5 gives 2.
        return (byte)Integer.bitCount(__ImagingTargetMask);
    }

    /**
     * Adds block of sectors to cache for writing. It is important to keep cache before targets are
     * processed (or exist)
     * @param block
     * @param copyBuffer 
     */
    public void AddSectorsToWrite(BlockOfSectors block, CopyBuffer copyBuffer)
    {
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }
        if (copyBuffer.IsFree()) {
            throw new IllegalArgumentException("copyBuffer.IsFree()");
        }
        if (block == null) throw new IllegalArgumentException("block");
        // A second buffer for the same block replaces the first in the map.
        __SectorsToWrite.put(block, copyBuffer);
    }

    /**
     * The read cache is used as a reservoir, which is understood as pre-read blocks of sectors just
     * from the disk which is read now but block that was not read by Host
     * @param block
     * @return null if there is no such block, otherwise - CopyBuffer object
     */
    public CopyBuffer TakeBlockFromReadCache(BlockOfSectors block)
    {
        if (block == null) {
            throw new IllegalArgumentException("block");
        }

        CopyBuffer result = null;
        // The lookup is skipped when nothing is cached.
        if (__ReadingCache.isEmpty()) {
            return null;
        }
        result = TakeOut(block);
        return result;
    }

    /**
     * Allows the PlannedCacheReadCommand to run. The thread awaits as long as it is time to run this command
     */
    public void PerformReadingInCache(int timeOut)
    {
        // A plan that already ran is ignored, so each plan executes at most once.
        if (__PlannedCacheReadCommand == null || !__PlannedCacheReadCommand.IsNew()) {
            return;
        }
        // The timeout and flag are set before the notify so the woken thread uses them; the flag
        // alone also suffices, because the thread re-checks it every 5 seconds.
        __ReadInCacheThread.SetTimeout(timeOut);
        __ReadInCacheThread.SetReadingAllowed();
        synchronized (__ReadInCacheMonitor)
        {
            __ReadInCacheMonitor.notify();
        }
    }

    /**
     * Returns buffer read by ReadSectors in non disk to disk copy mode
     * @return 
     */
    public static CopyBuffer ReadBufferToBeSent()
    {
        return __ReadBufferToBeSent;
    }

    public void SetControllers(ATAController[] controllers)
    {
        if (controllers == null)
        {
            throw new IllegalArgumentException("controllers");
        }
        __Controllers = controllers;
    }

    public boolean IsReadInCacheThread()
    {
        return Thread.currentThread() instanceof ReadInCacheThread;
    }


    private void PutBlockToReadCache(final BlockOfSectors block, CopyBuffer result)
    {
        if (__Modes.contains(ATADiskMode.ImagingSourceToHost)) {
            if (result ==  null) {
                throw new UnsupportedOperationException("CopyBuffer.Result() == null");
            }
            // A block first answered as Postponed is marked as delivered here. A later ReadSectors
            // for it then returns Postponed instead of reading it again.
            if (__PostponedReadBlocks.containsKey(block)) {
                __PostponedReadBlocks.put(block, true);
            }
            __BlockReadInCacheListener.Received(result, block);
        }

        if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
            // The same buffer is stored once per imaging target, so each target's TakeOut removes
            // one copy and the block stays available until every target has taken it. With a mask
            // of 5, two targets are set and the block is stored twice.
            for (int i = 0; i < ImagingTargetCount(); i++) {
                __ReadingCache.put(block, result);
            }
        }

        // Standard mode stores one copy for its single reader.
        if (__Modes.contains(ATADiskMode.Standard)) {
            __ReadingCache.put(block, result);
        }
    }

    protected class ReadInCacheThread extends Thread
    {
    	private int __Timeout;	//Timeout of command in milliseconds
    	private volatile boolean __Stopped;
    	private volatile boolean __IsReadingAllowed;
    	private long __StartTime;	

        private ReadInCacheThread(int timeOut)
        {
        super("ReadInCache - " + __OSDeviceId);
        __Timeout = timeOut;
        __Stopped = false;
        __IsReadingAllowed = false;
    }

    public void Stop()
    {
        __Stopped = true;
        // Raising the reading flag as well lets WaitReadInCacheMonitor leave its loop, so run sees
        // __Stopped and returns. run returns without clearing the flag, so a stopped thread keeps
        // reporting IsReadingNow true. Code that polls the flag depends on RestartThreads putting
        // a fresh thread in place.
        __IsReadingAllowed = true;
    }
    
    public void SetTimeout(int timeOut)
    {
        __Timeout = timeOut;
        __PlannedCacheReadCommand.SetTimeout(timeOut);
    }

    public void SetReadingAllowed()
    {
        __IsReadingAllowed = true;
    }

    public boolean IsReadingNow()
    {
        return __IsReadingAllowed;
    }

    private void WaitReadInCacheMonitor() throws InterruptedException
    {
        synchronized (__ReadInCacheMonitor)
        {
            while (!__IsReadingAllowed)
            {
                // The timed wait re-checks the flag every 5 seconds. A notify sent before this
                // thread starts waiting therefore delays the read by at most that long instead of
                // losing it.
                __ReadInCacheMonitor.wait(5000);
            }
        }
    }

    public boolean IsTimeout()
    {
        //elapsed command time scaled down by 1000
        long time = ATADiskCommand.CalculateCommandTime(__StartTime) / 1000L;
        return time >= __PlannedCacheReadCommand.Timeout();
    }

        @Override
        public void run() {
            BlockOfSectors blockOfSectors;
            while (!__Stopped) {
                try {
                    WaitReadInCacheMonitor();
                } catch (InterruptedException ex) {
                    return;
                }
                if (__Stopped) {
                    return;
                } 
                if (__PlannedCacheReadCommand != null && __PlannedCacheReadCommand.IsNew()) {
                    // The key carries the current time, while cache lookups build keys with 0 as
                    // the third value. Finding the block therefore depends on how BlockOfSectors
                    // compares keys.
                    blockOfSectors = new BlockOfSectors(__PlannedCacheReadCommand.LBA(),
                            __PlannedCacheReadCommand.LBCount(), new Date().getTime());

                    try {
                        __StartTime = System.nanoTime();
                        __PlannedCacheReadCommand.run();
                        //the reading is done, but during it
                        //__PlannedCacheReadCommand could have been replaced
                        if (__Stopped) {
                            return;
                        }
                        if (__PlannedCacheReadCommand == null) {
                            // continue still runs the finally block, which clears the reading
                            // flag.
                            continue;
                        }
                        CopyBuffer result = (CopyBuffer) __PlannedCacheReadCommand.Result();

                        if (result.Result() == null) {
                            throw new UnsupportedOperationException("CopyBuffer.Result() == null");
                        }
                        PutBlockToReadCache(blockOfSectors, result);
                    } catch (Exception e) {
                        // When the command did produce a buffer, the failure is only logged and
                        // nothing is cached for the block. TryGetSectorsFromCache then gives up
                        // once the reading flag clears.
                        CopyBuffer exceptionBuffer = (CopyBuffer) __PlannedCacheReadCommand.Result();
                        try {
                            if (exceptionBuffer != null) {
                                AtolaLogger.WriteError("ReadInCache: " + e.getMessage());
                            } else {
                                // When the command produced no buffer at all, a data-less buffer
                                // marked scsiLinuxDeviceDisabled is cached, so consumers of this
                                // block get a status. If allocation fails, nothing is cached.
                                exceptionBuffer = CopyBufferManager.Instance().Allocate();
                                exceptionBuffer.Fill(new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0), 0);
                                PutBlockToReadCache(blockOfSectors, exceptionBuffer);
                            }
                        } catch (CopyBufferAllocationException ex) {
                            AtolaLogger.WriteCritical(ex);
                        }
                    } finally {
                        if (__PlannedCacheReadCommand != null) {
                            // MakeOld makes each planned command run at most once, because both
                            // run and PerformReadingInCache ignore a command that is not new.
                            __PlannedCacheReadCommand.MakeOld();
                        }    
                        // Clearing this flag is what ends IsReadingNow, which
                        // TryGetSectorsFromCache, WaitReading and WaitReadingWithRarePowerChecks
                        // poll. It sits in finally so every exit from a started read clears it.
                        __IsReadingAllowed = false;
                    }
                }		
            }
        }
    }
}
