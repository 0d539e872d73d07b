/*
 * Adds to UDR tracing a byte-array message form, verbosity, the time stamp format and the service
 * that distributes trace lines.
 */
package informix.jvp;

import com.informix.udr.UDRTraceable;

/**
 * Zoned tracing: a message prints when its zone is set to its level or above.
 */
public interface Traceable extends UDRTraceable
{
    void tracePrint(String zone, int traceLevel, byte[] ba);
    void setVerbose(String setVerbose);
    void setTimeStampFormat(String format);
    void setService(JVPService service);
}
