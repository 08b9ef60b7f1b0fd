package Common;

/**
 * An action handed to another thread.
 */
public interface IMethodInvoker
{
    Object Run(Object... params);
}
