/*
 * Runs disk-to-disk imaging from a source disk to two target disks on a four-channel SATA
 * controller, and also checks imaging to the host and signature search on a target. FindDisks
 * rebuilds the controller before each test, makes the disk on channel 1 and one built by hand on
 * channel 3 the targets, and hands the source the controller. CopyBlock moves one block: a source
 * read, a write call on each target, then polling each target until it stops writing while
 * collecting the results it reports. The tests compare target images and hashes with the source
 * image read straight from its file, with the unreadable block replaced by the fill pattern.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.IOMode;

import Common.BlockOfSectors;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import Hashing.HashType;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A SATA controller of four channels on stand-in disks 0 (source, unreadable LBA 100),
 * 2, 3 and 4; mask 0b101 selects channels 1 and 3.
 */
class ImagingTest
{
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    private static final EnumSet<ATADiskMode> TO_TARGET = EnumSet.of(ATADiskMode.ImagingSourceToTarget);
    private static final int TIMEOUT = 5000;
    /**
     * Sectors per copied block; every LBA passed to CopyBlock is a multiple of it.
     */
    private static final int BLOCK = 8;

    private ATADisk __Source;
    /**
     * Channel-1 target first, channel-3 target second; their images are StandIn disks 2 and 4, in
     * that order, which the image check relies on.
     */
    private ATADisk[] __Targets;

    @BeforeEach
    void FindDisks() throws Exception
    {
        HDDController controller = new HDDController("SATA controller", "SATA", true);
        int[] disks = { 0, 2, 3, 4 };
        for (int i = 0; i < disks.length; i++)
        {
            // Channel i sits on StandIn disk disks[i], so channels 0–3 map to disks 0, 2, 3 and 4.
            StandIn.Channel(controller, disks[i], PortCommutation.SATA, i);
        }
        __Source = controller.FindSourceDisk();
        HDDChannel third = (HDDChannel)controller.Channels().get(3);
        // The channel-3 target is built from an IDENTIFY of its master slot with OS device id 4,
        // then registered in Linux.
        ATADisk target3 = new ATADisk(third, MASTER, 4, third.IdentifyDevice(MASTER, 0).DeviceInfo());
        target3.RegisterInLinux();
        __Targets = new ATADisk[] { controller.FindDisk(1), target3 };
        for (ATADisk target : __Targets)
        {
            // Replaces the ATAUnknownDevice that StandIn.Channel put in the master slot with the
            // real target.
            target.Channel().SetMasterDevice(target);
        }
        __Source.SetControllers(new ATAController[] { controller });
    }

    /**
     * Reads the block from the source, writes it to each target and waits for both, then frees the
     * source's buffer. Returns the writes the targets reported.
     */
    private List<SCSIResultWithData> CopyBlock(long LBA) throws Exception
    {
        // The targets take the block's data from this source read: each WriteSectors call passes
        // an empty array, yet the target images end up equal to the source.
        CopyBuffer read = __Source.ReadSectors(LBA, BLOCK, 512, IOMode.Standard, TIMEOUT);
        List<SCSIResultWithData> written = new ArrayList<>();
        for (ATADisk target : __Targets)
        {
            assertEquals(SCSIResult.scsiOk, target.WriteSectors(new byte[0], LBA, BLOCK, 512).SCSIResult());
        }
        for (ATADisk target : __Targets)
        {
            SCSIWritingResultSet state;
            // Each poll appends whatever Results it returns, and polling stops once IsWritingNow
            // is false, so every report is counted exactly as delivered.
            do
            {
                state = target.FlushDiskToDiskCopyModeState();
                written.addAll(Arrays.asList(state.Results()));
            }
            while (state.IsWritingNow());
        }
        // The source buffer is freed only after both targets have finished writing.
        CopyBufferManager.Instance().Free(read);
        return written;
    }

    @Test
    void SourceIsCopiedToTheMaskedTargetsWithPatternAndHash() throws Exception
    {
        // A mask of -1 has every bit set and is rejected, while 0b101 selects exactly two target
        // disks.
        assertThrows(IllegalArgumentException.class,
                () -> __Source.InitializeImagingParameters(TO_TARGET, (byte)-1, "0", false, HashType.SHA256));
        assertEquals(2, __Source.GetTargetDisks((byte)0b101).length);
        __Source.InitializeImagingParameters(TO_TARGET, (byte)0b101, "DEAD", false, HashType.SHA256);
        for (ATADisk target : __Targets)
        {
            target.InitializeImagingParameters(TO_TARGET, (byte)0b101, "DEAD", true, HashType.SHA256);
        }

        int blocks = CopyBufferManager.BUFFER_COUNT + 8; // more than the pool holds
        int written = 0;
        for (int i = 0; i < blocks; i++)
        {
            // Halfway through, target 1's checksum state is read out and loaded back; its final
            // hash still matching shows the state survives the round trip.
            if (i == blocks / 2)
            {
                byte[] state = __Targets[1].GetChecksumCalculationState();
                __Targets[1].UpdateChecksumCalculationState(state); // resumes as after a restart
            }
            for (SCSIResultWithData result : CopyBlock(i * BLOCK))
            {
                assertEquals(SCSIResult.scsiOk, result.SCSIResult());
                written++;
            }
        }
        // Two targets each report every block once, so the total is 2 × blocks.
        assertEquals(2 * blocks, written, "each write is reported once");

        byte[] expected = StandIn.Sectors(0, 0, blocks * BLOCK);
        // The block holding unreadable LBA 100 is LBAs 96–103 (100 / 8 * 8 = 96), bytes 49152 to
        // 53247, and the targets receive pattern DEAD there as 0xDE, 0xAD pairs.
        for (int i = 100 / BLOCK * BLOCK * 512; i < (100 / BLOCK + 1) * BLOCK * 512; i += 2)
        {
            expected[i] = (byte)0xDE;
            expected[i + 1] = (byte)0xAD;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(expected);
        for (int i = 0; i < __Targets.length; i++)
        {
            assertArrayEquals(expected, StandIn.Sectors(new int[] { 2, 4 }[i], 0, blocks * BLOCK));
            // StopDiskToDiskCopying returns the target's encoded SHA-256 state; a BouncyCastle
            // SHA256Digest is rebuilt from it and finished, then compared with MessageDigest's
            // hash of the expected bytes.
            SHA256Digest finished = new SHA256Digest(__Targets[i].StopDiskToDiskCopying());
            byte[] result = new byte[32];
            finished.doFinal(result, 0);
            assertArrayEquals(digest, result);
        }

        // This read queues block 0 for target 0; removing that block from the sectors to write
        // frees the queued buffer at once.
        CopyBuffer queued = __Source.ReadSectors(0, BLOCK, 512, IOMode.Standard, TIMEOUT);
        __Targets[0].RemoveBlockFromSectorsToWrite(0, BLOCK);
        assertTrue(queued.IsFree());
        __Source.StopDiskToDiskCopying();
    }

    @Test
    void HostImagingGetsPostponedThenTheBlock() throws Exception
    {
        Map<BlockOfSectors, List<SCSIResult>> received = new HashMap<>();
        List<byte[]> data = new ArrayList<>();
        __Source.InitializeImagingParameters(EnumSet.of(ATADiskMode.ImagingSourceToHost), (byte)0, "", false, HashType.MD5);
        // Records each result per block; buffers that carry data are copied out and freed back to
        // the pool.
        __Source.SetBlockReadInCacheListener((buffer, block) ->
        {
            received.computeIfAbsent(block, key -> new ArrayList<>()).add(buffer.Result().SCSIResult());
            if (buffer.ByteBuffer() != null)
            {
                byte[] bytes = new byte[BLOCK * 512];
                buffer.ByteBuffer().get(0, bytes);
                data.add(bytes);
                CopyBufferManager.Instance().Free(buffer);
            }
        });

        // Planning block 16 first reports Postponed; after the foreground read of LBAs 8–15 and
        // the wait, the same block is reported again with scsiOk and its data.
        __Source.PlanReadingInCache(false, MASTER, 16, BLOCK, 512, IOMode.Standard, TIMEOUT, false);
        assertEquals(List.of(SCSIResult.Postponed), received.get(new BlockOfSectors(16, BLOCK)));
        CopyBufferManager.Instance().Free(__Source.ReadSectors(8, BLOCK, 512, IOMode.Standard, TIMEOUT));
        __Source.WaitReadingWithRarePowerChecks();

        assertEquals(List.of(SCSIResult.Postponed, SCSIResult.scsiOk), received.get(new BlockOfSectors(16, BLOCK)));
        assertArrayEquals(StandIn.Sectors(0, 16, BLOCK), data.get(0));
        // Reading block 16 directly after it was delivered through the cache returns Postponed.
        assertEquals(SCSIResult.Postponed, __Source.ReadSectors(16, BLOCK, 512, IOMode.Standard, TIMEOUT).Result().SCSIResult());
        __Source.StopDiskToDiskCopying();
    }

    @Test
    void SignatureIsFoundAtTheSectorItStarts() throws Exception
    {
        byte[] signature = "SIGNATURE".getBytes();
        byte[] sectors = new byte[BLOCK * 512];
        // The signature starts at byte 1024 of the block written at LBA 64, that is, in its third
        // sector, LBA 66.
        System.arraycopy(signature, 0, sectors, 2 * 512, signature.length);
        __Source.WriteSectors(sectors, 64, BLOCK, 512);
        __Source.InitializeImagingParameters(TO_TARGET, (byte)0b101, "0", false, HashType.SHA1);
        for (ATADisk target : __Targets)
        {
            target.InitializeImagingParameters(TO_TARGET, (byte)0b101, "0", false, HashType.SHA1);
        }
        // Two records, each an int id, a short length and the bytes: id 7 for SIGNATURE, and id 9
        // for NONE, which the data doesn't contain; 4 + 2 + 9 + 4 + 2 + 4 = 25 bytes.
        ByteBuffer tree = ByteBuffer.allocate(4 + 2 + signature.length + 4 + 2 + 4);
        tree.putInt(7).putShort((short)signature.length).put(signature);
        tree.putInt(9).putShort((short)4).put("NONE".getBytes());
        __Targets[0].EnableSignatureFinder(tree.array());

        CopyBlock(64);
        // Results map the one-sector block where a match starts to its id, and flushing empties
        // them, so the second flush is empty.
        assertEquals(Map.of(new BlockOfSectors(66, 1), 7), __Targets[0].FlushSignatureFinderResults());
        assertTrue(__Targets[0].FlushSignatureFinderResults().isEmpty());
        __Targets[0].DisableSignatureFinder();
        // Copying the same block again after disabling finds nothing.
        CopyBlock(64);
        assertTrue(__Targets[0].FlushSignatureFinderResults().isEmpty());
        __Source.StopDiskToDiskCopying();
        for (ATADisk target : __Targets)
        {
            target.StopDiskToDiskCopying();
        }
    }
}
