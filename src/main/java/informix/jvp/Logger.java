/*
 * Extends the UDR log with exception logging, status and trace lines, verbosity, the time stamp
 * format and the service that fans lines out.
 */
package informix.jvp;

import com.informix.udr.UDRLog;

import java.io.PrintWriter;

/**
 * The JVP log.
 */
public interface Logger extends UDRLog
{
    void log(Throwable thr);
    void logStatus(String mess);
    void logTrace(String mess);
    void setVerbose(boolean verby);
    void setTimeStampFormat(String format);
    void setService(JVPService logS);
    PrintWriter outStream();
}
