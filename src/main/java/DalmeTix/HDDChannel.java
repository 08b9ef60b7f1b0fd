package DalmeTix;

import DalmeTix.AHCI.AHCIHelper;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.System.DefaultRecognizer;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.ByteArrayList;
import Common.Enums.ATAResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

/// <summary>
/// Represents single HDD channel connector (a pair of HDDs allowed).
/// </summary>
public class HDDChannel extends ATAChannel {
    /// <summary>
    /// Amount of IDE registers.
    /// </summary>
    private static final int QUANTITY_OF_REGISTERS = 8;

    /// <summary>
    /// Code to select MASTER device.
    /// </summary>
    public static final byte MASTER_SELECTION_CODE = (byte) 0xA0;

    /// <summary>
    /// Code to select SLAVE device.
    /// </summary>
    public static final byte SLAVE_SELECTION_CODE = (byte) 0xB0;

    /// <summary>
    /// Code to enable to LBA addressing.
    /// </summary>
    private static final byte LBA_MODE_CODE = 1 << 6;

    /// <summary>
    /// For custom commands timeouts.
    /// </summary>
    private static final int IDENTIFY_DEVICE_TIMEOUT = 20000;

    /// <summary>
    /// Default timeout for hard drive commands execution.
    /// </summary>
    private static final int DEFAULT_TIMEOUT = 20000;

    protected int __BasePort;

    protected int __AltPort;

    protected byte __LastStatus;

    /**
     * Error bits OR-ed together across status reads; GetStatusForMonitor resets the field to
     * __LastRealError after each report.
     */
    protected byte __LastError;

    /**
     * This holds the error byte from the latest status read, unaccumulated.
     */
    protected byte __LastRealError;

    protected long __LastMonitorStatusUpdateTime;

    /// <summary>
    /// This flag is set to true only when AHCI driver has already been enabled.
    /// </summary>
    private boolean __AHCIModeEnabled;



    /**
     * This constructor sets no port addresses and does not call AskPortPermissions.
     */
    protected HDDChannel(ATAController controller, PortCommutation port)
    {
        super(controller, 0);
        this.__Port = port;
        this.__AHCIModeEnabled = false;
    }

    /// <summary>
    /// Creates new instance of ATA channel.
    /// </summary>
    public HDDChannel(ATAController controller, int basePort, int altPort, PortCommutation port, int channelIndex)
    {
        super(controller, channelIndex);
        this.__BasePort = basePort;
        this.__AltPort = altPort;
        this.__Port = port;
        this.__AHCIModeEnabled = false;
        this.AskPortPermissions();
    }

    @Override
    public void Reset(ATADeviceLocation location) {
        this.Reset();
        // The reset comes first so that the selection written next is the one in effect
        // afterwards.
        byte deviceSelectionCode = HDDChannel.GetDeviceSelectionCode(location);
        this.WriteB(IDERegister.ir6, deviceSelectionCode);
    }


    /// <summary>
    /// Resets error emulation state.
    /// </summary>
    private void ClearErrorEmulation(){
        this.__ErrorEmulationMask = 0;
    }

    /// <summary>
    /// Resets status emulation state.
    /// </summary>
    private void ClearStatusEmulation(){
        this.__StatusEmulationMask = 0;
    }

    /// <summary>
    /// Performs common operations that are required to do right after the command on HDD.
    /// </summary>
    /// <param name="dataRequestCheckNeeded">Set this if it is needed to check if DRQ is set after command.</param>
    private ATAResult RunAfterCommandChecks(ATADeviceLocation location, int rdyTimeout, boolean dataRequestCheckNeeded){
        ATAResult ataResult = ATAResult.ataOk;
        ATAResult waitResult = this.WaitRDY(location, rdyTimeout);
        // Only a ready timeout ends the check early. Otherwise ERR takes priority, and a missing
        // DRQ is treated as an error only when data is still expected.
        if (waitResult.equals(ATAResult.ataRDYTimeout)){
            return ATAResult.ataRDYTimeout;
        }

        ATAStatus afterCommandStatus = this.ReadStatusReg7(location);

        if (afterCommandStatus.error){
            ataResult = ATAResult.ataERR;
        }
        else if (dataRequestCheckNeeded){
            if (!afterCommandStatus.dreq){
                ataResult = ATAResult.ataERR;
            }
        }

        return ataResult;
    }

    private boolean BitIsOn(short regMask, IDERegister register){
        return ((regMask >> register.ordinal()) & 1) == 1;
    }

    private void WriteByteIfNecessary(short regMask, ATARegisters regs, IDERegister register){
        if (this.BitIsOn(regMask, register)){
            this.WriteB(register, regs.Get(register));
        }
    }

    /// <summary>
    /// Converts lba number into the bytes needed for the corresponding registers.
    /// </summary>
    /// <param name="LBA">28 bits are important.</param>
    public static void PutLBA28ToRegisters(ATARegisters registers, long LBA, ATADeviceLocation location){
        if (location == null){
            throw new IllegalArgumentException("location");
        }

        if (registers == null){
            throw new IllegalArgumentException("registers");
        }
        registers.Set(IDERegister.ir3, (byte)(LBA & 0xFF));
        registers.Set(IDERegister.ir4, (byte)((LBA >> 8) & 0xFF));
        registers.Set(IDERegister.ir5, (byte)((LBA >> 16) & 0xFF));
        // The top four LBA bits share ir6 with 0xE0, which always selects master in LBA mode;
        // location is only null-checked. For example, LBA 0x0ABCDEF1 gives ir3=0xF1, ir4=0xDE,
        // ir5=0xBC and ir6=0xEA.
        registers.Set(IDERegister.ir6, (byte)(((LBA >> 24) & 0x0F) | 0xE0));
    }

    public static long GetLBA28FromRegisters(ATARegisters regs){
        if (regs == null){
            throw new IllegalArgumentException("regs");
        }

        // This is the inverse of PutLBA28ToRegisters. Only the low nibble of ir6 is used, so the
        // device and mode bits never leak into the result.
        long result = Helper.ToUByte(regs.Get(IDERegister.ir3)) | (Helper.ToUByte(regs.Get(IDERegister.ir4)) << 8) | (Helper.ToUByte(regs.Get(IDERegister.ir5)) << 16)
        | ((Helper.ToUByte(regs.Get(IDERegister.ir6)) & 0x0F) << 24);

        return result;
    }

    /// <summary>
    /// Converts lba number into three bytes needed for the corresponding registers.
    /// This version is for usage with ATA48 commands.
    /// </summary>
    /// <param name="LBA">48 bits are important.</param>
    public static void putLBA48TORegisters0(ATARegisters registers, long LBA, ATADeviceLocation location){
        if (location == null){
            throw new IllegalArgumentException("location");
        }

        if (registers == null){
            throw new IllegalArgumentException("registers");
        }
        // This writes bits 24-47. For LBA 0x123456789ABC it gives ir3=0x56, ir4=0x34 and ir5=0x12;
        // putLBA48TORegisters1 writes bits 0-23, which are 0xBC, 0x9A and 0x78.
        registers.Set(IDERegister.ir3, (byte)((LBA >> 24) & 0xFF));
        registers.Set(IDERegister.ir4, (byte)((LBA >> 32) & 0xFF));
        registers.Set(IDERegister.ir5, (byte)((LBA >> 40) & 0xFF));
    }

    public static void putLBA48TORegisters1(ATARegisters registers, long LBA, ATADeviceLocation location){
        if (location == null){
            throw new IllegalArgumentException("location");
        }

        if (registers == null){
            throw new IllegalArgumentException("registers");
        }
        registers.Set(IDERegister.ir3, (byte)(LBA & 0xFF));
        registers.Set(IDERegister.ir4, (byte)((LBA >> 8) & 0xFF));
        registers.Set(IDERegister.ir5, (byte)((LBA >> 16) & 0xFF));

    }

    public static long GetLBA48FromRegisters(ATARegisters regs){
        if (regs == null){
            throw new IllegalArgumentException("regs");
        }

        // Only ir3..ir5 are read here, so the result holds 24 bits.
        long result = Helper.ToUByte(regs.Get(IDERegister.ir3)) | (Helper.ToUByte(regs.Get(IDERegister.ir4)) << 8) | (Helper.ToUByte(regs.Get(IDERegister.ir5)) << 16);
        return result;
    }

    /// <summary>
    /// Returns current IO port base address in numeric form.
    /// </summary>
    public int BasePort() {
        return __BasePort;
    }

    /// <summary>
    /// Returns associated alternate status or device control register port.
    /// </summary>
    public int AltPort() {
        return __AltPort;
    }

    /// <summary>
    /// Asks the system to give us access to necessary ports.
    /// </summary>
    public void AskPortPermissions()
    {
        // The eight base registers and the single alternate register are the only ports that
        // ReadB, ReadW, WriteB and WriteW address.
        Native.AskPermissions(this.__BasePort, QUANTITY_OF_REGISTERS); //eight controller registers
        Native.AskPermissions(this.__AltPort, 1); //one controller register
    }

    /// <summary>
    /// Makes device to be master on this channel and puts it into masterDevice
    /// system variable.
    /// </summary>
    @Override
    public void SetMasterDevice(ATADevice device) {
        if (device == null) {
            throw new IllegalArgumentException("device");
        }
        super.SetMasterDevice(device);
    }

    /// <summary>
    /// Makes device to be slave on this channel.
    /// </summary>
    /// <param name="device"></param>
    @Override
    public void SetSlaveDevice(ATADevice device){
        if (device == null){
            throw new IllegalArgumentException("device");
        }
        super.SetSlaveDevice(device);
    }

    @Override
    public void WriteB(IDERegister reg, byte value) {
        // a command register write is preceded by a write to the device control register
        if (reg.equals(IDERegister.ir7)){
            // Writing 2 to the device control register sets nIEN before every command, because
            // Reset leaves that register at 0.
            Native.WriteRegister((byte)2, __AltPort);
        }
        if (!reg.equals(IDERegister.irAlt)){
            // Register addresses are the base port plus the enum ordinal, so ir0..ir7 must keep
            // ordinals 0..7 to line up with the eight ports requested in AskPortPermissions.
            Native.WriteRegister(value, this.__BasePort + reg.ordinal());
        }
        else{
            Native.WriteRegister(value, this.__AltPort);
        }
    }

    @Override
    public void WriteW(IDERegister reg, short value) {
        if (!reg.equals(IDERegister.irAlt)){
            Native.WriteWordRegister(value, this.__BasePort + reg.ordinal());
        }
        else{
            Native.WriteWordRegister(value, this.__AltPort);
        }
    }

    @Override
    public byte ReadB(IDERegister reg) {
        byte result ;

        if (!reg.equals(IDERegister.irAlt)){
            result = Native.ReadRegister(this.__BasePort + reg.ordinal());
        }
        else{
            result = Native.ReadRegister(this.__AltPort);
        }
        return result;
    }

    @Override
    public short ReadW(IDERegister reg, ATADeviceLocation location) {
        short result ;

        if (!reg.equals(IDERegister.irAlt)){
             result = Native.ReadWordRegister(this.__BasePort + reg.ordinal());
        }
        else{
             result = Native.ReadWordRegister(this.__AltPort);
        }

        return result;
    }

    /// <summary>
    /// Sends IDENTIFY DEVICE command to the device at the given location.
    /// If a device doesn't respond within <paramref name="timeout"/> milliseconds,
    /// idsTimeoutOrAbort status is returned.
    /// </summary>
    /// <param name="timeout"></param>
    /// <returns>Identify status and up to 512 bytes of result.</returns>
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        if (location == null) {
            throw new IllegalArgumentException("location");
        }

        // A timeout of zero or less falls back to IDENTIFY_DEVICE_TIMEOUT.
        if (timeout <= 0) {
            timeout = IDENTIFY_DEVICE_TIMEOUT;
        }

        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;

        ATARegisters regs = new ATARegisters();
        // LBA_MODE_CODE makes this 0xE0 for master and 0xF0 for slave.
        byte r6value = (byte) (GetDeviceSelectionCode(location) | LBA_MODE_CODE);
        regs.Set(IDERegister.ir6, r6value);
        regs.Set(IDERegister.ir7, ATACommands.IDENTIFY_DEVICE);

        ATAResultWithData ataCommandResult = this.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, ATAConstants.STANDARD_SECTOR_SIZE);

        // Every result other than ERR, ready timeout or user abort counts as a detected disk, and
        // the returned data is passed on unchanged either way.
        if (ataCommandResult.Result().equals(ATAResult.ataERR)) {
            status = ATAIdentifyStatus.idsNotDetected;
        } else if (ataCommandResult.Result().equals(ATAResult.ataRDYTimeout) || ataCommandResult.Result().equals(ATAResult.ataUserAborted)) {
            status = ATAIdentifyStatus.idsTimeoutOrAbort;
        }


        ATAIdentifyStatusWithData result = new ATAIdentifyStatusWithData(status, ataCommandResult.Data());

        return result;
    }

    /// <summary>
    /// Waits for the device to become ready, resetting the channel once on timeout,
    /// and then reads the alternate status and error registers.
    /// </summary>
    /// <param name="location"></param>
    /// <returns></returns>
    @Override
    public ATAStatus ReadStatus(ATADeviceLocation location)
    {
        //hang or timeout
        if (this.WaitRDY(location, DEFAULT_TIMEOUT) == ATAResult.ataRDYTimeout){
            // After a ready timeout the channel is reset once and waited on again. The second
            // wait's result is ignored, and the status is read either way.
            this.Reset();
            this.WaitRDY(location, DEFAULT_TIMEOUT);
        }

        ATAStatus result = this.ReadStatusImmediate(location);

        return result;
    }

    public ATAStatus ReadStatusReg7(ATADeviceLocation location) {
        byte statusByte = ReadB(IDERegister.ir7);
        byte errorByte = ReadB(IDERegister.ir1);
        __LastStatus = statusByte;
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();

        ATAStatus result = new ATAStatus(statusByte, errorByte);

        return result;
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        // Reading the alternate status port leaves the pending interrupt state alone, unlike
        // ReadStatusReg7, which reads the status register itself.
        byte statusByte = ReadB(IDERegister.irAlt);
        byte errorByte = ReadB(IDERegister.ir1);
        __LastStatus = statusByte;
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = System.currentTimeMillis();

        ATAStatus result = new ATAStatus(statusByte, errorByte);

        return result;
    }

    /// <summary>
    /// Performs ATA command, e.g. READ SECTOR(S) by sending it in data section.
    /// If there is <paramref name="direction"/> argument equals to ddOut, it sets data in <paramref name="data"/>
    /// argument to be written to HDD.
    /// </summary>
    /// <param name="regs">Registers to set before ATA command sending.</param>
    /// <param name="data">Data to process.</param>
    /// <param name="direction">Write or read to ddIn result buffer (or no data transfer, which is ddNone).</param>
    /// <param name="rdyTimeout">Timeout for proccessing the command on HDD.</param>
    /// <param name="transferSize">Number of bytes to read or write.</param>
    /// <returns></returns>
    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int rdyTimeout, int transferSize) {
        if (regs == null) {
            throw new IllegalArgumentException("regs");
        }

        if (direction == null) {
            throw new IllegalArgumentException("direction");
        }

        // ddOut needs data, and any buffer that is passed in must hold at least transferSize
        // bytes. For example, SpinDown passes an empty array with a transferSize of 0, which
        // passes this check.
        if (direction.equals(DataDirection.ddOut) && data == null) {
            throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && data == null");
        }

        if (data != null && data.length < transferSize) {
            throw new IllegalArgumentException("data.length < transferSize");
        }

        ATADeviceLocation location = this.GetLocationBySelectionCode(regs.Get(IDERegister.ir6));

        // A write-protected source still lets the target device run any command, but other devices
        // only get read commands. Anything else is refused before any register is touched.
        if (GPIOMediator.Instance().IsWriteProtectedSource() && !this.IsTarget(location)) {
            if (!IsAnyReadCommand(regs, direction)) {
                return new ATAResultWithData(ATAResult.ataERR, 0);
            }
        }

        // The lock is chosen from the device named in the caller's ir6 value, so commands for one
        // location run one at a time and never interleave their register writes.
        synchronized (LinuxOperationLock(location)) {
            short regMask = regs.GetRegMask();

            // Device/Head is written before anything else because the status check below must read
            // the newly selected device, not whichever one was selected before.
            this.WriteByteIfNecessary(regMask, regs, IDERegister.ir6);

            // The location is taken again from the value read back from the port, so the checks
            // that follow use the device the hardware actually selected.
            byte regValue6 = this.ReadB(IDERegister.ir6);
            location = GetLocationBySelectionCode(regValue6);

            ATAStatus beforeCommandStatus = this.ReadStatusReg7(location);

            // The command is sent only when the status reads BSY clear, DRDY set and DSC set;
            // otherwise ataERR is returned and the command register is never written.
            if (beforeCommandStatus.busy) {
                return new ATAResultWithData(ATAResult.ataERR, 0);
            }
            if (!beforeCommandStatus.ready) {
                return new ATAResultWithData(ATAResult.ataERR, 0);
            }
            if (!beforeCommandStatus.drsc) {
                return new ATAResultWithData(ATAResult.ataERR, 0);
            }

            // The remaining registers are written in a fixed order, with ir7 last, because writing
            // the command register starts the command, so every parameter must already be in
            // place.
            this.WriteByteIfNecessary(regMask, regs, IDERegister.irAlt);
            this.WriteByteIfNecessary(regMask, regs, IDERegister.ir1);
            this.WriteByteIfNecessary(regMask, regs, IDERegister.ir2);
            this.WriteByteIfNecessary(regMask, regs, IDERegister.ir3);
            this.WriteByteIfNecessary(regMask, regs, IDERegister.ir4);
            this.WriteByteIfNecessary(regMask, regs, IDERegister.ir5);
            this.WriteByteIfNecessary(regMask, regs, IDERegister.ir7);

            ATAStatus afterCommandStatus = this.ReadStatusReg7(location);

            if (!afterCommandStatus.IsValid()) {
                return new ATAResultWithData(ATAResult.ataERR, 0);
            }

            ByteArrayList bytesReadList = new ByteArrayList(transferSize, false);
            int bytesProcessed = 0;

            // On the first check bytesProcessed is 0, so DRQ is required whenever transferSize is
            // above zero; with transferSize 0 only the ERR bit decides.
            ATAResult ataResult = RunAfterCommandChecks(location, rdyTimeout, bytesProcessed != transferSize);
            if (!ataResult.equals(ATAResult.ataOk)) {
                return new ATAResultWithData(ataResult, 0);
            }

            if (direction.equals(DataDirection.ddNone)) {
                return new ATAResultWithData(ATAResult.ataOk, 0);
            }

            int bytesToTransfer;
            int sectorSize = ATAConstants.STANDARD_SECTOR_SIZE;
            int bytesToTransferNow;
            byte[] partOfData = new byte[sectorSize];

            // Data moves one 512-byte sector per pass, and the device is re-checked after each
            // one. DRQ is no longer required once bytesProcessed reaches transferSize.
            while (bytesProcessed < transferSize) {
                int bytesJustTransferred = 0;

                bytesToTransfer = transferSize - bytesProcessed;
                bytesToTransferNow = sectorSize > bytesToTransfer ? bytesToTransfer : sectorSize;

                if (direction.equals(DataDirection.ddOut)) {
                    System.arraycopy(data, bytesProcessed, partOfData, 0, bytesToTransferNow);
                    bytesJustTransferred = this.WriteSectorDirect(partOfData);

                } else if (direction.equals(DataDirection.ddIn)) {
                    ATAResultWithData readResult = ReadSectorDirect();
                    bytesJustTransferred = readResult.Time();
                    bytesReadList.Add(readResult.Data());
                } else {
                    throw new UnsupportedOperationException(direction.toString());
                }

                bytesProcessed = bytesProcessed + bytesJustTransferred;

                ataResult = RunAfterCommandChecks(location, rdyTimeout, bytesProcessed != transferSize);
                if (!ataResult.equals(ATAResult.ataOk)) {
                    // On a failed check the loop stops, and the partial byte count and any data
                    // already read are still returned along with the error result.
                    break;
                }
            }


            ATAResultWithData result = null;

            if (direction.equals(DataDirection.ddIn)) {
                result = new ATAResultWithData(ataResult, bytesProcessed, bytesReadList.ToArray());
            } else {
                result = new ATAResultWithData(ataResult, bytesProcessed);
            }

            return result;

        }

    }

    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location) {
        if (location == null) {
            throw new IllegalArgumentException("location");
        }

        long currentTime = System.currentTimeMillis();
        // The hardware is read again only when the cached status is more than 30 ms old; otherwise
        // the values from the last command are reported.
        if (currentTime - __LastMonitorStatusUpdateTime > 30) {
            this.ReadStatusImmediate(location);
        }

        // Emulated bits are OR-ed in once and then cleared, so each injected status or error bit
        // shows up in exactly one monitor read.
        this.__LastStatus |= this.__StatusEmulationMask;
        this.ClearStatusEmulation();
        this.__LastError |= this.__ErrorEmulationMask;
        this.ClearErrorEmulation();

        ATAStatus result = new ATAStatus(__LastStatus, __LastError);

        // Error bits OR-ed in since the last call are reported once here, and the field then falls
        // back to the most recent real error byte.
        this.__LastError = this.__LastRealError;

        return result;
    }

    public void Reset(){
        synchronized (LinuxOperationLock(ATADeviceLocation.dlMaster)) {

            // Setting SRST (0x04) and then clearing it resets both devices on the channel, which
            // is why the master lock is taken whatever device is meant.
            this.WriteB(IDERegister.irAlt, (byte) 0x04);
            Helper.ThreadSleep(100);
            this.WriteB(IDERegister.irAlt, (byte) 0x00);
            Helper.ThreadSleep(50);
        }
    }

    public void InitChannel(ATADeviceLocation location){

        byte deviceSelectionCode = HDDChannel.GetDeviceSelectionCode(location);
        this.WriteB(IDERegister.ir6, deviceSelectionCode);
        // A value of 2 keeps nIEN set after the device is selected.
        this.WriteB(IDERegister.irAlt, (byte)2);

    }

    /// <summary>
    /// Just reads one sector using PIO from a disk.
    /// </summary>
    /// <returns>Number of bytes processed and the 512 bytes read</returns>
    @Override
    public ATAResultWithData ReadSectorDirect()
    {
        byte[] byteData = new byte[ATAConstants.STANDARD_SECTOR_SIZE];

        for (int i = 0; i < byteData.length; i += 2) // 256 words
        {
            short twoBytes = this.ReadW(IDERegister.ir0, ATADeviceLocation.dlMaster);
            // Each word is stored low byte first.
            byteData[i] = (byte) (0xFF & twoBytes);
            byteData[i + 1] = (byte) (0xFF & (twoBytes >> 8));
        }

        ATAResultWithData result = new ATAResultWithData(byteData.length, byteData);

        return result;
    }

    /// <summary>
    /// Just writes one sector using PIO to a disk.
    /// </summary>
    /// <param name="data">512 bytes to be written</param>
    /// <returns>Number of bytes processed</returns>
    @Override
    public int WriteSectorDirect(byte[] data){
        int sectorSize = ATAConstants.STANDARD_SECTOR_SIZE;

        // data must hold at least 512 bytes; a shorter array throws before the whole sector is
        // sent.
        for (int i = 0; i < sectorSize; i += 2){
            final byte[] twoBytes = new byte[2];
            twoBytes[0] = data[i];
            twoBytes[1] = data[i + 1];
            final short value = Helper.ConvertToShort(twoBytes);
            this.WriteW(IDERegister.ir0, value);
        }

        return sectorSize;
    }

    /// <summary>
    /// Sets the password and the security level on a drive
    /// with the SECURITY SET PASSWORD command.
    /// </summary>
    /// <param name="location">Location of the target device.</param>
    /// <param name="password">Password to be set (not more than 32 ASCII chars).</param>
    /// <param name="isMasterPassword">Sets whether the password is master password or not.</param>
    /// <param name="isMaximumSecurityLevel">Sets whether the level being set is maximum or not.</param>
    /// <returns></returns>
    public ATAResult SecurityLock(ATADeviceLocation location, String password, boolean isMasterPassword, boolean isMaximumSecurityLevel){
        short word = 0;
        if (password.length() > 32){
            throw new UnsupportedOperationException("Invalid password length for security unlock");
        }

        ATAResult waitRDYRes = this.WaitRDY(location, DEFAULT_TIMEOUT);
        if (waitRDYRes != ATAResult.ataOk){
            return waitRDYRes;
        }

        ATARegisters regs = new ATARegisters();

        regs.Set(IDERegister.ir7, ATACommands.SECURITY_SET_PASSWORD);

        if (location.equals(ATADeviceLocation.dlMaster)){
            regs.Set(IDERegister.ir6, HDDChannel.MASTER_SELECTION_CODE);
        }
        else{
            regs.Set(IDERegister.ir6, HDDChannel.SLAVE_SELECTION_CODE);
        }

        byte[] data = new byte[ATAConstants.STANDARD_SECTOR_SIZE];

        if (isMasterPassword){
            // A master password sets only bit 0; the maximum security bit 0x100 is added only for
            // a user password.
            word = 0x1;
        }
        else if (isMaximumSecurityLevel){
            word |= 0x100;
        }

        byte[] wordBytes = Helper.ConvertToBytes(word);

        System.arraycopy(wordBytes, 0, data, 0, wordBytes.length);

        // Password characters fill bytes 2..33 after the control word. Each char is cut to its low
        // 8 bits, and a null password throws NullPointerException before any device access.
        for (int i = 0; i < password.length(); i++){
            data[2 + i] = (byte)password.charAt(i);
        }

        ATAResultWithData res = this.ProcessATACommand(regs, data, DataDirection.ddOut, DEFAULT_TIMEOUT, data.length);

        // Verifying that ERR bit is off.
        if (res.Result() == ATAResult.ataOk){
            ATAStatus st = this.ReadStatus(location);

            if (st.error){
                return ATAResult.ataERR;
            }
        }

        return res.Result();
    }

    /// <summary>
    /// Prepares device to perform security erase. Such preparation should be made before starting an erase procedure.
    /// </summary>
    /// <param name="location">Location of the device</param>
    /// <returns></returns>
    public ATAResult SecurityErasePrepare(ATADeviceLocation location){
        ATAResult waitRDYRes = this.WaitRDY(location, DEFAULT_TIMEOUT);
        if (waitRDYRes != ATAResult.ataOk){
            return waitRDYRes;
        }

        ATARegisters regs = new ATARegisters();

        regs.Set(IDERegister.ir7, ATACommands.SECURITY_ERASE_PREPARE);

        if (location.equals(ATADeviceLocation.dlMaster)){
            regs.Set(IDERegister.ir6, HDDChannel.MASTER_SELECTION_CODE);
        }
        else{
            regs.Set(IDERegister.ir6, HDDChannel.SLAVE_SELECTION_CODE);
        }

        byte[] data = new byte[ATAConstants.STANDARD_SECTOR_SIZE];

        // This is a non-data command, so the 512-byte buffer is passed but never transferred.
        ATAResultWithData res = this.ProcessATACommand(regs, data, DataDirection.ddNone, DEFAULT_TIMEOUT, 0);
        ATAResult result = res.Result();

        // Verifying that ERR bit is off.
        if (result == ATAResult.ataOk){
            ATAStatus st = ReadStatus(location);

            if (st.error){
                result = ATAResult.ataERR;
            }
        }

        return result;
    }

    /// <summary>
    /// Performs the SECURITY ERASE UNIT command.
    /// </summary>
    /// <param name="location">Location of the device under erase</param>
    /// <param name="password">Password that conforms the current set-up. Should be ATA conforming.</param>
    /// <param name="isMasterPassword">Sets whether the password is master password or not.</param>
    /// <returns></returns>
    public ATAResult SecurityEraseUnit(ATADeviceLocation location, String password, boolean isMasterPassword){
        if (password.length() > 32){
            throw new UnsupportedOperationException("Invalid password length for SECURITY ERASE UNIT command");
        }

        ATAResult waitRDYRes = this.WaitRDY(location, DEFAULT_TIMEOUT);
        if (waitRDYRes != ATAResult.ataOk){
            return waitRDYRes;
        }

        ATARegisters regs = new ATARegisters();

        regs.Set(IDERegister.ir7, ATACommands.SECURITY_ERASE_UNIT);

        if (location.equals(ATADeviceLocation.dlMaster)){
            regs.Set(IDERegister.ir6, HDDChannel.MASTER_SELECTION_CODE);
        }
        else{
            regs.Set(IDERegister.ir6, HDDChannel.SLAVE_SELECTION_CODE);
        }

        byte[] data = new byte[ATAConstants.STANDARD_SECTOR_SIZE];

        if (isMasterPassword){
            // Only the master/user bit is set here; no security level bit is sent.
            data[0] = 0x1;
        }

        for (int i = 0; i < password.length(); i++){
            data[2 + i] = (byte)password.charAt(i);
        }

        // The timeout is 72 * 60 * 60 * 1000 = 259,200,000 ms, or 72 hours, which still fits in an
        // int.
        ATAResultWithData res = this.ProcessATACommand(regs, data, DataDirection.ddOut, 72 * 60 * 60 * 1000, data.length);
        return res.Result();
    }

    /// <summary>
    /// Performs security erase procedure: sets the password, prepares the erase and runs SECURITY ERASE UNIT.
    /// </summary>
    /// <param name="location">Location of the device under erase</param>
    /// <param name="password">Password that conforms the set-up. Should be ATA conforming.</param>
    /// <param name="isMaster">Sets whether the password is master password or not.</param>
    /// <returns>Result of the erase execution.</returns>
    public ATAResult PerformSecurityErase(ATADeviceLocation location, String password, boolean isMaster){
        // The steps must run in this order, and any failure stops the sequence: ATA requires ERASE
        // PREPARE to come immediately before ERASE UNIT. The lock is always set with maximum
        // security off.
        ATAResult lockResult = this.SecurityLock(location, password, isMaster, false);
        if (lockResult != ATAResult.ataOk){
            return lockResult;
        }

        ATAResult prepareResult = this.SecurityErasePrepare(location);
        if (prepareResult != ATAResult.ataOk){
            return prepareResult;
        }

        ATAResult result = this.SecurityEraseUnit(location, password, isMaster);
        return result;
    }


    /// <summary>
    /// Converts ATADeviceLocation to byte device selection commands.
    /// </summary>
    /// <param name="location"></param>
    /// <returns></returns>
    public static byte GetDeviceSelectionCode(ATADeviceLocation location){

        // Every location other than dlMaster maps to the slave code, and a null location throws
        // NullPointerException.
        if (location.equals(ATADeviceLocation.dlMaster)){
            return HDDChannel.MASTER_SELECTION_CODE;
        }
        else{
            return HDDChannel.SLAVE_SELECTION_CODE;
        }
    }

    /// <summary>
    /// Converts selection code from Device/Head byte of reg6
    /// to ATADeviceLocation enum.
    /// </summary>
    /// <param name="regValue6"></param>
    /// <returns></returns>
    public ATADeviceLocation GetLocationBySelectionCode(byte regValue6){
        // masking the CHS bits of the device selection code byte
        if ((regValue6 & ~0x4F) == HDDChannel.SLAVE_SELECTION_CODE){
            // Bits 0-3 and 6 are masked off before the compare, so 0xF0 and 0xB5 both reduce to
            // 0xB0 and mean slave. Both sides sign-extend to int the same way, so the negative
            // byte compares correctly.
            return ATADeviceLocation.dlSlave;
        }

        // Every value that does not reduce to the slave code maps to master, including 0xE0 and
        // 0xEA.
        return ATADeviceLocation.dlMaster;
    }

    public boolean IsDiskAttached(){
        return DefaultRecognizer.IsDiskAttached(__BasePort);
    }

    /// <summary>
    /// Performs spin down command execution.
    /// </summary>
    /// <param name="location">The location of a disk to be spun down</param>
    /// <param name="timeout">In milliseconds</param>
    public ATAResult SpinDown(ATADeviceLocation location, int timeout){
        if (location == null){
            throw new IllegalArgumentException("location");
        }

        ATARegisters regs = new ATARegisters();
        // Here ir6 takes the selection code without the LBA bit, and the command carries no data.
        regs.Set(IDERegister.ir2, (byte)0x00); // count must be set to zero
        regs.Set(IDERegister.ir6, this.GetDeviceSelectionCode(location));
        regs.Set(IDERegister.ir7, (byte)0xE0);

        ATAResultWithData result = this.ProcessATACommand(regs, new byte[0], DataDirection.ddNone, timeout, 0);
        return result.Result();
    }

    /// <summary>
    /// Performs SET FEATURE command
    /// </summary>
    public ATAResult SetFeature(ATADeviceLocation location, byte command, byte subcommand){
        if (location == null){
            throw new IllegalArgumentException("location");
        }

        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir6, this.GetDeviceSelectionCode(location));
        regs.Set(IDERegister.ir2, subcommand);
        regs.Set(IDERegister.ir1, command);
        regs.Set(IDERegister.ir7, ATACommands.SET_FEATURES);

        // SET FEATURES uses a fixed 2000 ms timeout, with the feature code in ir1 and the
        // subcommand in ir2.
        ATAResultWithData resultWithData = this.ProcessATACommand(regs, null, DataDirection.ddNone, 2000, 0);

        return resultWithData.Result();
    }

    /// <summary>
    /// Sets read look-ahead depending on the value of the isEnable flag.
    /// </summary>
    /// <param name="location">Location of the disk</param>
    /// <param name="isEnable">Whether read look-ahead is to be enabled</param>
    public ATAResult SetReadLookAhead(ATADeviceLocation location, boolean isEnable){
        if (location == null){
            throw new IllegalArgumentException("location");
        }

        if (isEnable){
            return this.SetFeature(location, ATACommands.FEATURE_ENABLE_READ_LOOKAHEAD, (byte)0x00);
        }
        else{
            return this.SetFeature(location, ATACommands.FEATURE_DISABLE_READ_LOOKAHEAD, (byte)0x00);
        }
    }

    /// <summary>
    /// Reads one sector with READ LONG using LBA28.
    /// </summary>
    /// <param name="LBA">28 bits are important.</param>
    /// <param name="timeout"></param>
    /// <returns></returns>
    public ATAResultWithData ReadLong28(long LBA, int timeout){
        // Anything above 28 bits is refused without touching the device. The command always goes
        // to master, because PutLBA28ToRegisters writes 0xE0 into ir6.
        if (LBA > ATAConstants.MAX_LBA28){
            return new ATAResultWithData(ATAResult.ataERR, 0);
        }

        ATARegisters regs = new ATARegisters();
        PutLBA28ToRegisters(regs, LBA, ATADeviceLocation.dlMaster);

        regs.Set(IDERegister.ir2, (byte)1);

        regs.Set(IDERegister.ir7, (byte)0x23);

        byte[] data = new byte[ATAConstants.STANDARD_SECTOR_SIZE];

        ATAResultWithData result = this.ProcessATACommand(regs, data, DataDirection.ddIn, timeout, data.length);

        // Read out of data buffer (we know we read only one sector)
        for (int i = 0; i < 4; i++) // It's needed to read four words more than data length.
        {
            // These words are read even if the command failed, and always from the master data
            // port.
            this.ReadW(IDERegister.ir0, ATADeviceLocation.dlMaster);
        }

        return result;
    }


    /// <summary>
    /// Enables or disables disk ports on the board of the developed device.
    /// </summary>
    /// <param name="enable">Whether the port is to be enabled.</param>
    private void EnablePort(boolean enable){
        // IDE-connected ports have no switchable port bit, so nothing is done for them.
        if (this.__Port == PortCommutation.IDE){
            return;
        }

        // Channel index 0 uses bit 0x2 and every other index uses 0x1. Only the masked bit is
        // changed, so enabling channel 0 writes "92.b=2:2" and disabling it writes "92.b=0:2".
        int mask = this.__ChannelIndex > 0 ? 0x1 : 0x2;
        String command = String.format("setpci -s 1f.2 92.b=%d:%d", enable ? mask : 0x0, mask);


        Helper.RunShellCommand(command);
    }

    public void HardReset(){
        if (this.__Port == PortCommutation.IDE){
            return;
        }

        // Without AHCI the port is switched off and back on; with AHCI the reset is handed to
        // AHCIHelper, with channelIndex > 0 marking the second channel.
        if (!this.__AHCIModeEnabled){
            this.EnablePort(false);
            this.EnablePort(true);
        }
        else{
            AHCIHelper ahciHelper = new AHCIHelper();
            ahciHelper.HardReset(this.__ChannelIndex > 0);
        }
    }

    /// <summary>
    /// Signalizes the channel that the AHCI mode is enabled.
    /// </summary>
    public void SetAHCIModeEnabled(){
        this.__AHCIModeEnabled = true;
    }

    private void Log(String operation, IDERegister reg, byte result){
        AtolaLogger.Write(String.format("%s %x: %x", operation, reg.ordinal(), result));
    }

    private void Log(String operation, IDERegister reg, short result){
        AtolaLogger.Write(String.format("%s %x: %x", operation, reg.ordinal(), result));

    }


}
