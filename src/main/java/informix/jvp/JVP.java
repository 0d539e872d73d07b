/*
 * Static holders for the JVP-wide log, tracing and properties; each stays null until something
 * sets it, which is why JVPError checks the log for null before writing.
 */
package informix.jvp;

import java.util.Properties;

/**
 * The JVP's shared services: its log, tracing and properties, set up by UDRDBAContextImpl.init.
 */
public class JVP
{
    public static Logger log = null;
    public static Traceable traceable = null;
    public static JVPProperties properties = null;
    public static Properties udrProperties = null;
    public static Object dbaLog = null;

    /**
     * Ends the JVM with the given status.
     */
    public static void exit(int status)
    {
        System.exit(status);
    }
}
