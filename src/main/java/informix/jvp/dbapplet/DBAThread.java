/*
 * getThreadUID returns the number that DBAThreadImpl assigns to each thread, starting at 1.
 */
package informix.jvp.dbapplet;

/**
 * A thread that runs Java UDRs.
 */
public interface DBAThread
{
    int getThreadUID();
}
