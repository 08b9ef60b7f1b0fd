/*
 * Static shortcuts that send project messages, and caught exceptions with their stack traces, to a
 * single java.util.logging logger at fine, info, warning or severe level.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The project's log, over java.util.logging.
 */
public final class AtolaLogger
{
    /**
     * Because of this logger name, its level and handlers can be set through the java.util.logging
     * configuration.
     */
    private static final Logger __Logger = Logger.getLogger("DalmeTix");

    private AtolaLogger()
    {
    }

    /**
     * FINE is below the default INFO level, so these messages stay hidden unless that level is
     * lowered.
     */
    public static void Write(String message) { __Logger.fine(message); }
    public static void WriteInfo(String message) { __Logger.info(message); }
    public static void WriteWarning(String message) { __Logger.warning(message); }
    public static void WriteError(String message) { __Logger.severe(message); }
    public static void WriteError(Throwable ex) { __Logger.log(Level.SEVERE, ex.toString(), ex); }
    public static void WriteCritical(String message) { __Logger.severe("CRITICAL: " + message); }
    public static void WriteCritical(Throwable ex) { __Logger.log(Level.SEVERE, "CRITICAL: " + ex, ex); }
}
