/*
 * Holds a single instance that forwards bulk and control transfers for one fixed product id to
 * native calls. Every transfer is serialized on __InstanceLock, the same lock that guards lazy
 * creation in Instance. Bulk transfers use the fixed read and write endpoints, and control
 * transfers use the TIMEOUT value. Byte-array reads get a packed array back from native code,
 * which GetResults unpacks into the caller's array while returning the status integer. Native
 * codes below zero become false or 0 for callers.
 */
package DalmeTix.IDEBridge;

import Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;

public final class USB
{
    /**
     * Passed as the timeout of every control transfer; bulk transfers take theirs from the caller.
     */
    private static final int TIMEOUT = 500;
    
    /**
    * Bulk read endpoint
    */
    public static final int READ_ENDPOINT = 0x86;
    
    /**
    * Bulk write endpoint 
    */
    public static final int WRITE_ENDPOINT = 0x02;
    
    protected static USB __Instance;
    protected static final Object __InstanceLock = new Object();

    protected static final String C_LIBRARY_NAME = "IDEBridge";
    protected final BinaryDataFormatter __Formatter;
    protected final int __ProductId;
    
    private USB()
    {
        __Formatter = new BinaryDataFormatter();
        __ProductId = 0x6830;
    }
    
    /**
     * The first integer in jniResult is taken as the payload length, and that many bytes from
     * offset 4 are copied into bytes; after moving the cursor past them, the next integer is the
     * result. For a 512-byte payload that is length at 0–3, data at 4–515 and result at 516–519.
     * Reinitialize resets the shared formatter for the next call, which is why this runs under its
     * lock.
     */
    private int GetResults(byte[] jniResult, byte[] bytes)
    {
        synchronized(__Formatter)
        {
            int arraySize = __Formatter.TakeIntegerBytes(jniResult);
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);

            __Formatter.IncreaseDeserializationCursor(arraySize);
            int result = __Formatter.TakeIntegerBytes(jniResult);
            __Formatter.Reinitialize();
            return result;
        }
    }
    
    boolean USBResetPipe(int endPoint)
    {
        synchronized(__InstanceLock)
        {
            int result = Native.ResetEndpoint(__ProductId, endPoint);
            return (result >= 0);
        }
    }
    
    boolean USBReset()
    {
        synchronized(__InstanceLock)
        {
            int result = Native.Reset(__ProductId);
            return (result >= 0);
        }
    }
    
    int GetEndpointStatus(int endPoint)
    {
        synchronized(__InstanceLock)
        {
            int result = Native.GetEndpointStatus(__ProductId, endPoint);
            if (result < 0)
            {
                // Any negative native status is reported as 0, so callers cannot tell a failure
                // from a zero status.
                return 0;
            }

            return result;
        } 
    }
    
    int Write(byte[] bytes, int size, int timeOut)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        
        synchronized(__InstanceLock)
        {
            return Native.BulkWrite(__ProductId, WRITE_ENDPOINT, bytes,
                    size, timeOut);
        }
    }
    
    int Read(byte[] bytes, int size, int timeOut)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        
        synchronized(__InstanceLock)
        {
            byte[] jniResult = Native.BulkRead(__ProductId, READ_ENDPOINT, bytes,
                size, timeOut);
            // A null array from native code means nothing could be unpacked, so it is raised as an
            // exception rather than returning a count.
            if (jniResult == null)
            {
                throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
            }

            int result = GetResults(jniResult, bytes);
            return result;
        }            
    }
    
    int Read(ByteBuffer buffer, int size, int timeOut)
    {
        if (buffer == null)
        {
            throw new IllegalArgumentException("buffer");
        }
        
        synchronized(__InstanceLock)
        {
            // The direct-buffer variants return the native result as is, with no unpacking.
            return Native.BulkReadDirectBuffer(__ProductId, READ_ENDPOINT, buffer,
                    size, timeOut);
        }
    }
    
    int Write(ByteBuffer buffer, int size, int timeOut)
    {
        if (buffer == null)
        {
            throw new IllegalArgumentException("buffer");
        }
        
        synchronized(__InstanceLock)
        {
            return Native.BulkWriteDirectBuffer(__ProductId, WRITE_ENDPOINT, buffer,
                    size, timeOut);
        }
    }
    
    boolean ControlWrite(int requestType, int request, int value, int index,
            byte[] bytes, int size)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        
        synchronized(__InstanceLock)
        {
            int result = Native.ControlWriteMessage(__ProductId, requestType,
                    request, value, index, bytes, size, TIMEOUT);
            return (result >= 0);
        }
    }

    boolean ControlRead(int requestType, int request, int value, int index,
            byte[] bytes, int size)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        
        synchronized(__InstanceLock)
        {
            byte[] jniResult = Native.ControlReadMessage(__ProductId,
                    requestType, request, value, index, bytes, size, TIMEOUT);
            if (jniResult == null)
            {
                throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
            }

            int result = GetResults(jniResult, bytes);
            // Unlike ControlWrite, success here needs a result strictly above zero, so a read that
            // returns 0 counts as failure.
            return (result > 0);
        }
    }
    
    public static USB Instance()
    {
        // Created lazily; the second check under the lock stops two threads that both saw null
        // from each building an instance.
        if (__Instance == null)
        {
            synchronized(__InstanceLock)
            {
                if (__Instance == null)
                {
                    __Instance = new USB();
                }
            }
        }
        
        return __Instance;
    }
}
