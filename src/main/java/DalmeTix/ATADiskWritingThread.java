package DalmeTix;

import DalmeTix.Commands.ScsiWriteSectorsCommand;

import Common.AtolaLogger;
import Common.BlockOfSectors;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import Hashing.HashType;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

import java.nio.ByteBuffer;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

/**
 * Thread writing sectors of a disk in disk-to-disk copy mode. The disk hands it one command at a
 * time (SetCommand, SetWritingNow, notify of the monitor); the thread runs it, feeds the hash and the
 * signature finder with the written data and passes the result to the disk's writing cache
 */
public class ATADiskWritingThread extends Thread
{
    /** Size of the chunk copied from the written data to feed the digest */
    private final static int HASH_CHUNK_SIZE = 64 * 1024;

    private final ATADisk __Disk;
    private final Object __Monitor;
    private final int __Timeout;

    private volatile ScsiWriteSectorsCommand __Command;
    private volatile boolean __WritingNow;
    private volatile boolean __Stopped;

    private final Object __HashLock = new Object();
    private Digest __Digest;        //null while no checksum is calculated
    private HashType __HashType;    //type of the last created calculator, used to resume a state

    private final Object __SignatureLock = new Object();
    private final List<Entry<Integer, byte[]>> __Signatures = new ArrayList<Entry<Integer, byte[]>>(); //id, signature
    private final HashMap<BlockOfSectors, Integer> __FoundSignatures = new HashMap<BlockOfSectors, Integer>();

    /**
     * @param disk disk the commands are written to
     * @param monitor monitor the thread waits on for a command
     * @param timeout longest single wait on the monitor, in milliseconds
     */
    public ATADiskWritingThread(ATADisk disk, Object monitor, int timeout)
    {
        if (disk == null) throw new IllegalArgumentException("disk");
        if (monitor == null) throw new IllegalArgumentException("monitor");
        __Disk = disk;
        __Monitor = monitor;
        __Timeout = timeout;
        setName("Writing - " + disk.OSDeviceId());
    }

    /** Waits for a command, writes it and reports its result until the thread is stopped or interrupted */
    @Override
    public void run()
    {
        while (!__Stopped)
        {
            try
            {
                synchronized (__Monitor)
                {
                    while (!__WritingNow && !__Stopped)
                    {
                        __Monitor.wait(__Timeout);
                    }
                }
            }
            catch (InterruptedException ex)
            {
                return;
            }
            if (__Stopped) return;
            try
            {
                ScsiWriteSectorsCommand command = __Command;
                if (command != null)
                {
                    command.run();
                    SCSIResultWithData result = (SCSIResultWithData) command.Result();
                    if (result != null && result.SCSIResult() == SCSIResult.scsiOk)
                    {
                        UpdateHashCalculation(command);
                        FindSignatures(command);
                    }
                    __Disk.AddWrittenSectorToCache(result, command.LBA());
                }
            }
            catch (Exception ex)
            {
                AtolaLogger.WriteError(ex);
            }
            finally
            {
                // Cleared last: whoever sees the flag down finds the result and the hash updated
                __WritingNow = false;
            }
        }
    }

    /** Sets the command to be written when the thread is notified */
    public void SetCommand(ScsiWriteSectorsCommand command) { __Command = command; }

    /** Marks that the command set by SetCommand must be written */
    public void SetWritingNow() { __WritingNow = true; }

    /** @return whether a command is given to the thread and not yet written */
    public boolean IsWritingNow() { return __WritingNow; }

    /** Makes the thread end as soon as it sees the flag. The caller must notify the monitor afterwards */
    public void Stop() { __Stopped = true; }

    /** Drops the pending command, the writing flag and the signatures found so far */
    public void Clear()
    {
        __Command = null;
        __WritingNow = false;
        synchronized (__SignatureLock) { __FoundSignatures.clear(); }
    }

    /** Starts a new checksum calculation of the given type */
    public void CreateCalculator(HashType type)
    {
        if (type == null) throw new IllegalArgumentException("type");
        synchronized (__HashLock)
        {
            __HashType = type;
            __Digest = NewDigest(type, null);
        }
    }

    /** @return whether a checksum calculation is in progress */
    public boolean IsChecksumBeingCalculated()
    {
        synchronized (__HashLock) { return __Digest != null; }
    }

    /**
     * Adds the bytes written by the command to the checksum, if it is calculated.
     * The position of the command's buffer is left untouched
     */
    public void UpdateHashCalculation(ScsiWriteSectorsCommand command)
    {
        if (command == null) throw new IllegalArgumentException("command");
        synchronized (__HashLock)
        {
            if (__Digest == null) return;
            ByteBuffer data = command.Data().duplicate();
            int length = command.LBCount() * command.BytesPerLB();
            data.clear();
            byte[] chunk = new byte[Math.min(length, HASH_CHUNK_SIZE)];
            for (int done = 0; done < length; done += chunk.length)
            {
                int count = Math.min(chunk.length, length - done);
                data.get(chunk, 0, count);
                __Digest.update(chunk, 0, count);
            }
        }
    }

    /** @return resumable state of the checksum calculation, or an empty array when nothing is calculated */
    public byte[] GetChecksum()
    {
        synchronized (__HashLock)
        {
            return __Digest == null ? new byte[0] : ((EncodableDigest) __Digest).getEncodedState();
        }
    }

    /** Continues the checksum calculation from a state returned by GetChecksum */
    public void UpdateChecksumCalculationState(byte[] state)
    {
        if (state == null) throw new IllegalArgumentException("state");
        synchronized (__HashLock)
        {
            if (__HashType == null) throw new IllegalStateException("No checksum calculator was created");
            __Digest = NewDigest(__HashType, state);
        }
    }

    /** Stops the checksum calculation */
    public void StopChecksumCalculator()
    {
        synchronized (__HashLock) { __Digest = null; }
    }

    /**
     * Starts looking for signatures at the start of written sectors
     * @param tree consecutive entries: int id, short length, length bytes of the signature
     */
    public void EnableSignatureFinder(byte[] tree)
    {
        if (tree == null) throw new IllegalArgumentException("tree");
        List<Entry<Integer, byte[]>> signatures = new ArrayList<Entry<Integer, byte[]>>();
        ByteBuffer buffer = ByteBuffer.wrap(tree);
        while (buffer.hasRemaining())
        {
            if (buffer.remaining() < 6) throw new IllegalArgumentException("tree: truncated entry");
            int id = buffer.getInt();
            int length = Short.toUnsignedInt(buffer.getShort());
            if (buffer.remaining() < length) throw new IllegalArgumentException("tree: truncated signature");
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            if (length > 0) //an empty signature would match every sector
            {
                signatures.add(new SimpleImmutableEntry<Integer, byte[]>(id, bytes));
            }
        }
        synchronized (__SignatureLock)
        {
            __Signatures.clear();
            __Signatures.addAll(signatures);
        }
    }

    /** Stops looking for signatures */
    public void DisableSignatureFinder()
    {
        synchronized (__SignatureLock) { __Signatures.clear(); }
    }

    /** @return sectors found to start with a signature, mapped to the signature's id. The found ones are forgotten */
    public HashMap<BlockOfSectors, Integer> FlushSignatureFinderResults()
    {
        synchronized (__SignatureLock)
        {
            HashMap<BlockOfSectors, Integer> result = new HashMap<BlockOfSectors, Integer>(__FoundSignatures);
            __FoundSignatures.clear();
            return result;
        }
    }

    /** Records each written sector of the command that starts with a signature (the first matching one wins) */
    private void FindSignatures(ScsiWriteSectorsCommand command)
    {
        synchronized (__SignatureLock)
        {
            if (__Signatures.isEmpty()) return;
            ByteBuffer data = command.Data();
            int bytesPerLB = command.BytesPerLB();
            for (int i = 0; i < command.LBCount(); i++)
            {
                int offset = i * bytesPerLB;
                for (Entry<Integer, byte[]> signature : __Signatures)
                {
                    if (StartsWith(data, offset, bytesPerLB, signature.getValue()))
                    {
                        __FoundSignatures.put(new BlockOfSectors(command.LBA() + i, 1), signature.getKey());
                        break;
                    }
                }
            }
        }
    }

    /** @return whether the sector of sectorSize bytes at offset of data starts with signature (absolute reads) */
    private static boolean StartsWith(ByteBuffer data, int offset, int sectorSize, byte[] signature)
    {
        if (signature.length > sectorSize) return false;
        for (int k = 0; k < signature.length; k++)
        {
            if (data.get(offset + k) != signature[k]) return false;
        }
        return true;
    }

    /** @return a new digest of the type, resumed from state when it is not null */
    private static Digest NewDigest(HashType type, byte[] state)
    {
        switch (type)
        {
            case MD5:
                return state == null ? new MD5Digest() : new MD5Digest(state);
            case SHA1:
                return state == null ? new SHA1Digest() : new SHA1Digest(state);
            case SHA256:
                return state == null ? new SHA256Digest() : new SHA256Digest(state);
            default:
                throw new IllegalArgumentException("type: " + type);
        }
    }
}
