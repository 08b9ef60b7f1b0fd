/*
 * Polls the mediator's input stream on its own thread and appends every byte read to a shared list
 * guarded by __LockObject. Alongside it a Timer checks a flag every few milliseconds and, if new
 * bytes arrived, notifies the mediator once. Read and ReadBytes copy and clear the list under the
 * same lock, so each byte is handed out once. The reader counts as stopped once its timer is
 * cancelled or the mediator has been stopped.
 */
package ComPort;

import Common.AtolaLogger;
import Common.Helper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements functionality of reading from a serial port
 */
public class SerialReader extends Thread
{
    /**
     * Period in milliseconds for Timer.schedule, so new data is reported about 3 ms after it
     * lands.
     */
    private static final int DATA_RECEIVED_TIMER_PERIOD = 3;
    
    private final ArrayList<Byte> __Buffer;
    private final Object __LockObject;
    private SerialPortMediator __Mediator;
    private Timer __Timer;
    /**
     * Written by the reader thread and cleared by the timer thread; several reads between two
     * ticks are merged into one notification.
     */
    private boolean __DataReceived;
    
    public SerialReader(SerialPortMediator mediator)
    {
        super("SerialPortReader");

        if (mediator == null)
        {
            throw new IllegalArgumentException("mediator");
        }
        
        __Buffer = new ArrayList<>();
        __Mediator = mediator;
        
        __LockObject = new Object();
        StartTimer();
    }
    
    private void StartTimer()
    {
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The flag is cleared before notifying, so bytes that arrive during the callback
                // raise it again for the next tick.
                if (__DataReceived == true)
                {
                    __DataReceived = false;
                    __Mediator.DataReceived();
                }
            }
        };
        
        __Timer = new Timer("SerialReaderTimer");
        __Timer.schedule(timerTask, 0, DATA_RECEIVED_TIMER_PERIOD);
    }
    
    /**
     * While __Timer is null the reader counts as stopped. That is why the constructor starts the
     * timer, so that a Stop before run begins is not lost.
     */
    private boolean IsStopped()
    {
        return ((__Timer == null) || (__Mediator.IsStopped()));
    }
    
    void Stop()
    {
        if (__Timer != null)
        {
            // Nulling the timer is what makes IsStopped true; a second call finds it null and does
            // nothing.
            __Timer.cancel();
            __Timer.purge();
            __Timer = null;
        }
    }
    
    public String Read()
    {
        StringBuilder result = new StringBuilder();
        
        synchronized(__LockObject)
        {
            for (Byte b: __Buffer)
            {
                // Masking with 0xFF maps each signed byte to a char from 0 to 255, so byte -1
                // becomes char 255 rather than a negative value.
                result.append((char)(b & 0xFF));
            }
            
            __Buffer.clear();
        }
        
        return result.toString();
    }
    
    public byte[] ReadBytes(int timeout)
    {
        // Sleeps the whole timeout first, then returns whatever has arrived by then, which is an
        // empty array if nothing came.
        Helper.ThreadSleep(timeout);
        
        byte[] result;
        
        synchronized(__LockObject)
        {
            result = new byte[__Buffer.size()];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = __Buffer.get(i);
            }
            
            __Buffer.clear();
        }
        
        return result;
    }
    
    @Override
    public void run()
    {
        try
        {
            // At most 8000 bytes are taken per read call; larger bursts are picked up by later
            // passes.
            byte[] bytes = new byte[8000];
            while (IsStopped() == false)
            {
                int byteCount = 0;
                
                while (IsStopped() == false)
                {
                    // Check for 'available' flag is necessary. Otherwise input
                    // stream thread blocks on read operation and INT signal send
                    // from calling thread will interrupt input stream thread but
                    // will not reset its 'interrupted' flag resulting in 'free
                    // typing' effect.
                    if (__Mediator.InputStream().available() == 0)
                    {
                        // A 10 ms pause between polls while no data is waiting.
                        Helper.ThreadSleep(10);
                        continue;
                    }

                    byteCount = __Mediator.InputStream().read(bytes);
                    if (byteCount == 0)
                    {
                       continue;
                    }

                    // A negative count means end of stream; this leaves the inner loop, and the
                    // outer loop enters it again until the reader is stopped.
                    if ((byteCount < 0) || (IsStopped() == true))
                    {
                        break;
                    }

                    synchronized(__LockObject)
                    {
                        for (int i = 0; i < byteCount; i++)
                        {
                            __Buffer.add(bytes[i]);
                        }
                    }

                    // Raised only after the bytes are in the list, so a notification always finds
                    // them there.
                    __DataReceived = true;
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception from the stream, for example after Close has closed or cleared it,
            // ends the thread after logging; nothing restarts it until the next Open.
            AtolaLogger.WriteCritical("COM port reading error. " + ex.toString());
        }
    }
}
