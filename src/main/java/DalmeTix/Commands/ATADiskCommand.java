/*
 * Base for the sector commands that run as a Runnable on a disk thread. The constructor and Set
 * fill in the LBA, count, sector size and timeout and clear the result; each subclass's run then
 * stores its outcome in __Result, which another thread reads through Result(). Pool buffers taken
 * through TakeBuffer are recorded in a static map keyed by the taking thread until HandOn drops
 * them. RemoveBuffers returns to the pool whatever a thread took but never handed on.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A sector command on a disk, run on a thread of the disk's.
 */
public abstract class ATADiskCommand implements Runnable
{
    public static final String THREAD_THAT_USES_COMMON_BUFFERS = "ThreadThatUsesCommonBuffers";

    /**
     * Pool buffers that commands on each thread took and have not handed on yet.
     */
    private static final ConcurrentHashMap<Thread, List<CopyBuffer>> __TakenBuffers = new ConcurrentHashMap<>();

    protected final ATADisk __Disk;
    protected long __LBA;
    protected int __LBCount;
    protected int __BytesPerLB;
    protected int __Timeout;
    /**
     * Volatile so that a thread calling Result() sees the value the running thread stored.
     */
    protected volatile Object __Result;

    protected ATADiskCommand(ATADisk disk, long LBA, int LBCount, int bytesPerLB, int timeout)
    {
        // Rejected here because every run reads __Disk without a null check.
        if (disk == null) throw new IllegalArgumentException("disk");
        __Disk = disk;
        Set(LBA, LBCount, bytesPerLB, timeout);
    }

    /**
     * Final, so the subclass Set overloads all reset through this one method. Clearing __Result
     * makes a reused command read as unfinished until its next run stores a new result.
     */
    protected final void Set(long LBA, int LBCount, int bytesPerLB, int timeout)
    {
        __LBA = LBA;
        __LBCount = LBCount;
        __BytesPerLB = bytesPerLB;
        __Timeout = timeout;
        __Result = null;
    }

    public Object Result() { return __Result; }
    public long LBA() { return __LBA; }
    public int LBCount() { return __LBCount; }
    public int BytesPerLB() { return __BytesPerLB; }
    public int Timeout() { return __Timeout; }
    public void SetTimeout(int timeout) { __Timeout = timeout; }

    /**
     * Microseconds since startNanos, a System.nanoTime() value.
     */
    public static long CalculateCommandTime(long startNanos)
    {
        // The difference is in nanoseconds and integer division truncates it, so a start 2,500,900
        // ns ago gives 2500 microseconds.
        return (System.nanoTime() - startNanos) / 1000L;
    }

    protected static CopyBuffer TakeBuffer() throws Common.CopyBufferAllocationException
    {
        CopyBuffer buffer = CopyBufferManager.Instance().Allocate();
        // Each thread's list is created on its first take and keeps growing until HandOn or
        // RemoveBuffers empties it.
        __TakenBuffers.computeIfAbsent(Thread.currentThread(), thread -> new ArrayList<>()).add(buffer);
        return buffer;
    }

    protected static void HandOn(CopyBuffer buffer)
    {
        // This only looks in the calling thread's list, so it has no effect on a buffer taken on
        // another thread or already handed on. Nothing is freed here: the buffer now belongs to
        // whoever receives it.
        List<CopyBuffer> buffers = __TakenBuffers.get(Thread.currentThread());
        if (buffers != null)
        {
            buffers.remove(buffer);
        }
    }

    /**
     * Frees the buffers that commands on the thread took and did not hand on.
     */
    public static void RemoveBuffers(Thread thread)
    {
        // The whole list is detached before its buffers are freed, so a later take on the same
        // thread starts a new list.
        List<CopyBuffer> buffers = __TakenBuffers.remove(thread);
        if (buffers != null)
        {
            for (CopyBuffer buffer : buffers)
            {
                CopyBufferManager.Instance().Free(buffer);
            }
        }
    }
}
