/*
 * Runs a caller's action on this thread, once for each Notify. SetAction stores the action, and
 * Notify supplies the parameters, clears the last result and wakes the loop under the action
 * monitor. After the run, the flag is cleared and the result monitor is notified.
 */
package Common;

/**
 * Runs one action at a time for another thread: SetAction, then Notify wakes it; when the action
 * is done, its result is kept and the result monitor is notified.
 */
public class CommonThread extends Thread
{
    private final Object __ActionMonitor;
    private final Object __ResultMonitor;
    private IMethodInvoker __Action;
    private Object[] __Parameters;
    private volatile Object __Result;
    private volatile boolean __IsActionAllowed;
    private volatile boolean __Stopped;

    public CommonThread(Object actionMonitor, Object resultMonitor)
    {
        __ActionMonitor = actionMonitor;
        __ResultMonitor = resultMonitor;
    }

    public void SetAction(IMethodInvoker action, Object[] parameters)
    {
        __Action = action;
        __Parameters = parameters;
    }

    /**
     * The result is cleared before the wake-up, so a later Result reads null until this run
     * finishes, never the previous run's value.
     */
    public void Notify(Object[] parameters)
    {
        __Parameters = parameters;
        __Result = null;
        synchronized (__ActionMonitor)
        {
            __IsActionAllowed = true;
            __ActionMonitor.notifyAll();
        }
    }

    public Object Result() { return __Result; }
    public boolean IsActionAllowed() { return __IsActionAllowed; }
    public boolean Stopped() { return __Stopped; }

    /**
     * A thread blocked in wait sees this flag only after a notify on the action monitor or an
     * interrupt.
     */
    public void Stop()
    {
        __Stopped = true;
    }

    @Override
    public void run()
    {
        while (!__Stopped)
        {
            try
            {
                synchronized (__ActionMonitor)
                {
                    // Re-checking the flag in a loop covers spurious wake-ups, and a Notify that
                    // came before the wait.
                    while (!__IsActionAllowed && !__Stopped)
                    {
                        __ActionMonitor.wait();
                    }
                }
            }
            catch (InterruptedException ex)
            {
                return;
            }
            if (__Stopped)
            {
                return;
            }
            try
            {
                __Result = __Action.Run(__Parameters);
            }
            catch (RuntimeException ex)
            {
                // After a runtime exception the result stays null, yet the result monitor is still
                // notified below.
                AtolaLogger.WriteError(ex);
            }
            synchronized (__ResultMonitor)
            {
                // The flag is cleared under the result monitor before notifyAll, so a woken waiter
                // that checks IsActionAllowed already sees false.
                __IsActionAllowed = false;
                __ResultMonitor.notifyAll();
            }
        }
    }
}
