/*
 * Tasks are plain integers; DBAThreadImpl.serveSession shows what each number does.
 */
package informix.jvp.dbapplet;

/**
 * Hands tasks from the server's calls to one DBA thread.
 */
public interface DBAMonitor
{
    void notifyDBATask(int task);
}
