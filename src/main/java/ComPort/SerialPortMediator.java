/*
 * Wraps the serial device at DEFAULT_PORT as a pair of file streams, sets its line settings and
 * speed through stty shell commands, and leaves reading to a SerialReader thread. Open closes any
 * earlier streams, opens new ones and starts a fresh reader bound to this mediator. The reader
 * buffers incoming bytes and calls DataReceived, which forwards to the handler; Read and ReadBytes
 * then drain that buffer. Writes go straight to the output stream unless GPIOMediator reports a
 * write-protected source. Stop sets a flag that the reader polls to end its loop.
 */
package ComPort;

import DalmeTix.GPIO.GPIOMediator;

import Common.AtolaLogger;
import Common.Helper;
import Common.IDataReceivedHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class encapsulates serial port communication
 */
public final class SerialPortMediator
{
    /**
     * Every stream, stty command and existence check uses this one device path; SetPortName does
     * not change it.
     */
    static final String DEFAULT_PORT = "/dev/ttyUSB0";    
    private static final String GET_BAUD_RATE_COMMAND = "stty -F %s";
    /**
     * %1$s is the device path and %2$s the speed, used for both input and output, so
     * SetBaudRate(9600) ends the command with "ispeed 9600 ospeed 9600".
     */
    private static final String SET_BAUD_RATE_COMMAND = "stty -F %1$s "
            + "clocal cstopb cs8 -echo -echoe -echoctl -echoke -echok "
            + "-icanon -icrnl -ignpar -inlcr -iexten -isig -ixon -hupcl nl0 "
            + "cr0 tab0 bs0 vt0 ff0 -parity -opost -ocrnl -onlcr "
            + "ispeed %2$s ospeed %2$s";
    
    private static final String SPEED_WORD = "speed";
    private static final String BAUD_WORD = "baud";
        
    private String __PortName;
    
    private final IDataReceivedHandler __DataReceivedHandler;
    private SerialReader __Reader;
    /**
     * Set only by Stop and polled by SerialReader; nothing shown clears it, so after Stop any
     * reader started by a later Open exits its loop at once.
     */
    private boolean __IsStopped;
    /**
     * Set on each notification from the reader and cleared whenever Read or ReadBytes drains the
     * buffer.
     */
    private volatile boolean __DataReceived;
    private FileInputStream __InputStream;
    private FileOutputStream __OutputStream;
    
    public SerialPortMediator(IDataReceivedHandler dataReceivedHandler)
            throws SerialPortException
    {
        if (dataReceivedHandler == null)
        {
            throw new IllegalArgumentException("dataReceivedHandler");
        }
        
        // The device must exist when the mediator is built, otherwise construction fails before
        // any field is set.
        if (new File(DEFAULT_PORT).exists() == false)
        {
            throw new SerialPortException("Device '" + DEFAULT_PORT
                    + "' does not exist");
        }

        __PortName = "DS Ethernet COM Port";
        
        __DataReceivedHandler = dataReceivedHandler;
        
        __IsStopped = false;
        __DataReceived = false;
    }
    
    /**
     * Runs on the reader's timer thread, so the handler is called on that thread, not on the
     * caller of Open.
     */
    void DataReceived()
    {
        __DataReceived = true;
        __DataReceivedHandler.DataReceived();
    }

    //region Properties
    public String PortName()
    {
        return __PortName;
    }
    
    public void SetPortName(String portName)
    {
    }
    
    public int BaudRate()
    {
        int result = 0;
        
        String shellCommand = String.format(GET_BAUD_RATE_COMMAND, DEFAULT_PORT);
        
        String commandResult = Helper.RunShellCommand(shellCommand);
        // The speed is the text between "speed" and the first "baud" that follows it; for output
        // containing "speed 9600 baud;" the slice " 9600 " trims to 9600.
        int speedWordIndex = commandResult.indexOf(SPEED_WORD);
        int baudWordIndex = commandResult.indexOf(BAUD_WORD);
        // If either word is missing or they are in the wrong order, the raw command output goes
        // into the exception; non-numeric text between them makes parseInt throw instead.
        if ((baudWordIndex >= 0) && (speedWordIndex >= 0) && (baudWordIndex > speedWordIndex))
        {
            String baudRateText = commandResult.substring(speedWordIndex + SPEED_WORD.length(),
                    baudWordIndex);
            
            baudRateText = baudRateText.trim();
            result = Integer.parseInt(baudRateText);
            return result;
        }
        
        throw new UnsupportedOperationException("GET_BAUD_RATE_COMMAND failed. Command result: "
                + commandResult);
    }
    
    public void SetBaudRate(int value)
    {
        String shellCommand = String.format(SET_BAUD_RATE_COMMAND, DEFAULT_PORT, value);
        String commandResult = Helper.RunShellCommand(shellCommand);
        // Any text the command prints is only logged as info and is not treated as failure.
        if (commandResult.length() > 0)
        {
            AtolaLogger.WriteInfo(commandResult);
        }
    }

    public int ReceiveThreshold()
    {
        return 1;
    }
    
    public void SetReceiveThreshold(int value)
    {
    }
    
    public boolean IsOpen()
    {
        // Open means both streams are set; whether the reader thread is alive is not considered.
        return ((__InputStream != null) && (__OutputStream != null));
    }
    
    public void Open()
    {
        try
        {
            Close(); // the streams of an earlier Open
            __InputStream = new FileInputStream(DEFAULT_PORT);
            __OutputStream = new FileOutputStream(DEFAULT_PORT);
            // The streams must be assigned before the new reader starts, because its run loop
            // reads InputStream() from this mediator.
            StopSerialReaderIfRunning();

            __Reader = new SerialReader(this);
            __Reader.start();
        }
        catch (FileNotFoundException ex)
        {
            // If the output stream fails to open, the input stream already opened is closed again.
            Close();
            AtolaLogger.WriteError(ex);
        }
    }
    
    public void Close()
    {
        try
        {
            if (__InputStream != null)
            {
                __InputStream.close();
                __InputStream = null;
            }
            
            if (__OutputStream != null)
            {
                __OutputStream.close();
                __OutputStream = null;
            }
        
            // The reader is stopped after the streams are closed, and its timer is cancelled,
            // which ends its polling loop.
            StopSerialReaderIfRunning();
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }
    
    public String Read()
    {
        // Open must have run at least once, since __Reader is only assigned there.
        String result = __Reader.Read();
        __DataReceived = false;
        return result;
    }
    
    public byte[] ReadBytes(int timeout)
    {
        byte[] result = __Reader.ReadBytes(timeout);
        __DataReceived = false;
        return result;
    }
    
    public void Write(String data)
    {
        // The write-protect check comes first, so while it holds even null data returns quietly
        // instead of throwing.
        if (GPIOMediator.Instance().IsWriteProtectedSource())
        {
            return;
        } 
             
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        try
        {
            // getBytes uses the platform default charset; an IOException is logged, not thrown to
            // the caller.
            __OutputStream.write(data.getBytes());
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }
    
    public void WriteBytes(byte[] data)
    {
        if (GPIOMediator.Instance().IsWriteProtectedSource())
        {
            return;
        }
        
        if (data == null)
        {
            throw new IllegalArgumentException("data");
        }
        
        try
        {
            __OutputStream.write(data);
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }
    
    public void Stop()
    {
        // Only raises the flag; the streams stay open and the reader sees it on its next poll.
        __IsStopped = true;
    }
    
    public boolean IsStopped()
    {
        return __IsStopped;
    }
    
    public FileInputStream InputStream()
    {
        return __InputStream;
    }
    //endregion

    //region Private Methods
    private void StopSerialReaderIfRunning()
    {
        if (__Reader != null && __Reader.isAlive() == true)
        {
            // Stop cancels the reader's timer, which makes its IsStopped true; interrupt wakes it
            // if it is sleeping between polls.
            __Reader.Stop();
            __Reader.interrupt();
        }
    }
    //endregion
}
