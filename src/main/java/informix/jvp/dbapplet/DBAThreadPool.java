/*
 * Gives a thread for a new session, reusing an idle thread when one is available.
 */
package informix.jvp.dbapplet;

/**
 * Keeps DBA threads for reuse across UDR contexts.
 */
public interface DBAThreadPool
{
    Thread getDBAThreadFromPool(ThreadGroup group, String name, DBAMonitor monitor);
}
