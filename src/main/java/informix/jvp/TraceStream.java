/*
 * A trace output stream whose only setting here is verbosity.
 */
package informix.jvp;

/**
 * A stream for JVP zoned tracing.
 */
public interface TraceStream
{
    void setVerbose(boolean v);
}
