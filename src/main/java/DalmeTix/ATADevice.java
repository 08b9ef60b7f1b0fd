/*
 * Base for one drive in a channel's master or slave slot, holding the raw IDENTIFY data from which
 * it reads geometry, capacity, LBA48 support and lock bits. Status reads, WaitRDY and the abort
 * flag are forwarded to the owning ATAChannel with this device's location, so both devices on a
 * channel share the abort state. Read verification builds an ATARegisters set and sends it through
 * the channel's ProcessATACommand. Drives without LBA48 are verified in chunks of up to 256
 * sectors with READ VERIFY SECTORS; the others get one two-step 48-bit load with the EXT command.
 * Elapsed times are kept in microseconds.
 */
package DalmeTix;

import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import dalmetix.Enums.ATADeviceLocation;

public abstract class ATADevice {    
    /**
     * Largest sector count one 28-bit READ VERIFY SECTORS carries; ReadVerify splits longer runs
     * into chunks of this size.
     */
    private static final short MAX_VERIFY_28_SECTOR_COUNT = 256;
    /**
     * Timeout that VerifySectors passes through ReadVerify to every ProcessATACommand call it
     * makes.
     */
    private static final int VERIFY_TIMEOUT = 10000;
    protected ATAChannel __Channel;
    protected ATADeviceLocation __Location;
    protected int __OSDeviceId;
    /**
     * Raw IDENTIFY bytes; word n occupies byte 2n (low) and byte 2n+1 (high).
     */
    protected byte[] __IdentifyData;    
    
    protected boolean __IsTarget;
    
    public ATADevice(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
        if(identifyData == null) throw new IllegalArgumentException("identifyData");
        if(location == null) throw new IllegalArgumentException("location");
        if(channel == null) throw new IllegalArgumentException("channel");
        
        __Channel = channel;
        __Location = location;       
        __OSDeviceId = deviceId;
        __IdentifyData = identifyData;
    }    
    
    protected short GetWord(byte wordNumber) {        
        // Words are little-endian: for word 54 the low byte is at 108 and the high byte at 109,
        // combined as high << 8 plus low.
        int byteNumber = wordNumber * 2;
        if(__IdentifyData.length <= byteNumber) 
            throw new UnsupportedOperationException("GetWord() check: Disk was not identified");
        short result = (short) ((Helper.ToUByte(__IdentifyData[byteNumber + 1]) << 8) + Helper.ToUByte(__IdentifyData[byteNumber]));
        return result;
    }   
    
    protected long SectorCountInternal() {
        long result = 0;
        // LBA48 drives use the 8 bytes 200–207 (words 100–103); other drives use the 4 bytes
        // 120–123 (words 60–61).
        if(LBA48Supported()) {
            // Walking down from the top byte, each byte is added and the total is shifted left 8
            // bits except after the last byte, so the highest index ends up most significant. For
            // example, bytes 120..123 of 00 10 00 00 give 0x1000, which is 4096 sectors.
            for(int i = 207; i >= 200; i--) {
                if(__IdentifyData.length <= i) 
                    throw new UnsupportedOperationException("SectorCount() check: Disk was not identified");
                result += Helper.ToUByte(__IdentifyData[i]);
                if(i > 200)
                    result <<= 8; //LSB goes first
            }
        }
        else {
            for(int i = 123; i >= 120; i--) {
                if(__IdentifyData.length <= i) 
                    throw new UnsupportedOperationException("SectorCount() check: Disk was not identified");
                result += Helper.ToUByte(__IdentifyData[i]);
                if(i > 120)
                    result <<= 8; //LSB goes first
            }
        }
        
        return result;
    }
    
    public abstract byte[] StopDiskToDiskCopying();
    
    public abstract boolean IsRegisteredInOS();
    
    public void UpdateIdentifyData(byte[] identifyData) {        
        if(identifyData == null) throw new IllegalArgumentException("identifyData");
        __IdentifyData = identifyData;       
    }    
    
    public abstract void Uninstall();
    
    public boolean IsTarget() { return __IsTarget; }
    public ATADeviceLocation Location() { return __Location; }
    public ATAChannel Channel() { return __Channel; }
    public byte[] IdentifyData() { return __IdentifyData; }
    public int OSDeviceId() { return __OSDeviceId; }    
    
    public void UnregisterFromLinux() {        
    }
    
    public void RegisterInLinux() {        
    }
    
    public ATAStatus ReadStatusImmediate() {
        return __Channel.ReadStatusImmediate(__Location);
    }

    public ATAStatus ReadStatus() {
        return __Channel.ReadStatus(__Location);
    }

    public ATAResult WaitRDY(int millis) {
        return __Channel.WaitRDY(__Location, millis);
    }
    
    public void AbortCurrentOperation() {
        __Channel.AbortCurrentOperation();
    }
    
    public boolean IsAborted() {
        return __Channel.IsAborted();
    }
    
    public void CancelAbortCurrentOperation() {
        __Channel.CancelAbortCurrentOperation();
    }
    
    public abstract void Stop();
    
    public String getHashCode() {
        return String.format("%s", __OSDeviceId);
    }  

    public boolean LBA48Supported() {
        //word 83 bit 10 indicates does drive support LBA48 commands
        int byteNumber = 83 * 2 + 1;
        if(__IdentifyData.length <= byteNumber) 
            throw new UnsupportedOperationException("LBA48Supported() check: Disk was not identified");
        boolean result = (__IdentifyData[byteNumber] & (1 << 2)) == (1 << 2);

        return result;
    }
    
    public short CylinderCount() {
        return GetWord((byte)54);
    }
    
    public short HeadCount() {
        return GetWord((byte)55);
    }
    
    public short SectorsPerTrackCount() {
        return GetWord((byte)56);
    }
    
    public short UltraDMA() {
        return GetWord((byte)88);
    }
    
    public short CommandSet83() {
        return GetWord((byte)83);        
    }
    
    public long SectorCount() {
        return SectorCountInternal();
    }
    
    public ATAResultWithData ReadVerify(ATADeviceLocation location, long LBA, short sectorCount, int timeout) {
        if(location == null) throw new IllegalArgumentException("location");
        
        ATAResultWithData result;
        // The location argument, not the device's own location, sets the drive-select bit in every
        // register set built below.
        if(!LBA48Supported()) {
           // Starts as ataOk with time 0, so a sectorCount of 0 or less skips the loop and reports
           // success.
           result = new ATAResultWithData(ATAResult.ataOk, 0);
           
           //LBA28 verify is split into chunks of at most MAX_VERIFY_28_SECTOR_COUNT sectors
           for(short j = sectorCount; j > 0;) {                               
               // For example, 600 sectors from LBA 1000 become chunks of 256 at 1000, 256 at 1256
               // and 88 at 1512. The first failing chunk's result is returned, and later chunks
               // are not sent.
               short vc = j > MAX_VERIFY_28_SECTOR_COUNT ?
                MAX_VERIFY_28_SECTOR_COUNT : j;
                            
                ATAResultWithData res28 = ReadVerifyLBA28(location, LBA, vc, timeout);
                if(!res28.Result().equals(ATAResult.ataOk))
                    return res28;
                else
                    result.SetTime(result.Time() + res28.Time()); 
                
                LBA += vc;

                j -= vc;
            }
        }
        else
            result = ReadVerifyLBA48(location, LBA, sectorCount, timeout);
        
        return result;       
    }
    
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException {
        
        long start = System.nanoTime();    

        ATAResultWithData result = ReadVerify(location, LBA, LBCount, VERIFY_TIMEOUT);
        
        long end = System.nanoTime();
        
        // Nanoseconds divided by 1000 give microseconds. This wall-clock figure covers all chunks
        // plus overhead, and it replaces the time ReadVerify reported.
        int time = (int)((end - start) / 1000);
        result.SetTime(time);

        return result;
    }

    public Object LinuxOperationLock() {
        // Returns the channel's per-location monitor, so whatever device later occupies the same
        // slot shares the same lock.
        return Channel().LinuxOperationLock(__Location);
    }

    public boolean IsLocked() {
        // Bit 1 of byte 256 is word 128 bit 1, and bit 0 of byte 257 is word 128 bit 8; either bit
        // set counts as locked. There is no length check here, so identify data shorter than 258
        // bytes raises ArrayIndexOutOfBoundsException.
        final boolean secLockedHigh = (__IdentifyData[256] & (1 << 1)) == (1 << 1);
        final boolean secLockedMaximum = (__IdentifyData[257] & (1 << 0)) == (1 << 0);
                
        return secLockedHigh || secLockedMaximum;
    }
    
    /**
     * In ATA 48-bit registers, the first write to each holds the high-order byte. That is why the
     * high bytes go out first and the low bytes with READ VERIFY SECTORS EXT second. The second call's result
     * replaces the first.
     */
    public ATAResultWithData ReadVerifyLBA48(ATADeviceLocation Location, long LBA, short sectorCount, int timeout) {
      
        long start = System.nanoTime();

        ATARegisters Regs = new ATARegisters();

        //high-order bytes are written first
        Regs.Set(IDERegister.ir2, (byte)(sectorCount >> 8));
        Regs.Set(IDERegister.ir3, (byte) (LBA >> 24 & 0xFF));
        Regs.Set(IDERegister.ir4, (byte) (LBA >> 32 & 0xFF));
        Regs.Set(IDERegister.ir5, (byte) (LBA >> 40 & 0xFF));
        // The location's ordinal goes to bit 4 and 0b11100000 is ORed in, so ordinal 1 gives 0xF0
        // and ordinal 0 gives 0xE0.
        byte ir6Value = (byte) (Location.ordinal() << 4);
        Regs.Set(IDERegister.ir6, (byte)(ir6Value | 0b11100000)); 
        
        ATAResultWithData res = __Channel.ProcessATACommand(Regs, new byte[] {}, DataDirection.ddNone, timeout, 0);

        // For LBA 0x123456789A, the first pass sent 0x34, 0x12 and 0x00 to ir3–ir5, and this pass
        // sends 0x9A, 0x78 and 0x56.
        Regs.Set(IDERegister.ir2, (byte)(sectorCount & 0xFF));
        Regs.Set(IDERegister.ir3, (byte) (LBA & 0xFF));
        Regs.Set(IDERegister.ir4, (byte) (LBA >> 8 & 0xFF));
        Regs.Set(IDERegister.ir5, (byte) (LBA >> 16 & 0xFF));
        Regs.Set(IDERegister.ir6, (byte)(ir6Value | 0b11100000)); 
        
        Regs.Set(IDERegister.ir7, ATACommands.READ_VERIFY_SECTORS_EXT);
        res = __Channel.ProcessATACommand(Regs, new byte[] {}, DataDirection.ddNone, timeout, 0);

        // The measured time covers both channel calls, not just the command pass.
        long end = System.nanoTime();

        int time = (int)((end - start)/1000);
        // Clamped to zero so that a negative difference never reaches SetTime.
        if(time < 0) time = 0;
        res.SetTime(time);
        
                       
        return res;
    }
    
    public ATAResultWithData ReadVerifyLBA28(ATADeviceLocation Location, long LBA, short sectorCount, int timeout) {

        ATARegisters Regs = new ATARegisters();

        // A 256-sector chunk from ReadVerify writes 0 here, which ATA reads as 256 sectors.
        Regs.Set(IDERegister.ir2, (byte)(sectorCount & 0xFF));

        Regs.Set(IDERegister.ir3, (byte)LBA);
        Regs.Set(IDERegister.ir4, (byte)(LBA >> 8));
        Regs.Set(IDERegister.ir5, (byte)(LBA >> 16));
        byte ir6Value = (byte) (Location.ordinal() << 4);
        // Bits 24–27 of the LBA fill the low nibble. For example, LBA 0x0ABCDEF1 with ordinal 0
        // gives ir3 0xF1, ir4 0xDE, ir5 0xBC and ir6 0xEA.
        Regs.Set(IDERegister.ir6, (byte)(ir6Value | 0b11100000 | (LBA >> 24 & 0xF)));
        
        Regs.Set(IDERegister.ir7, ATACommands.READ_VERIFY_SECTORS);
        
        // Timing starts only after the registers are built, so it covers just the channel call.
        long start = System.nanoTime();
        ATAResultWithData R = __Channel.ProcessATACommand(Regs, new byte[] {}, DataDirection.ddNone, timeout, 0);
        long end = System.nanoTime();

        int time = (int)((end - start)/1000);
                if(time < 0) time = 0;
                
                R.SetTime(time); //in microseconds
        return R;
    }
   
}
