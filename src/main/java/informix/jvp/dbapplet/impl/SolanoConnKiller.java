/*
 * A daemon thread that closes the JDBC connections queued by the static kill method, one at a time
 * in queue order, after an optional delay.
 */
package informix.jvp.dbapplet.impl;

import informix.jvp.JVP;

import java.sql.Connection;
import java.util.LinkedList;

/**
 * Closes the JDBC connections of closed UDR contexts, so that a DBA thread never waits on it.
 * Each connection is kept for delay seconds first (none when delay is not positive).
 */
class SolanoConnKiller extends Thread
{
    /**
     * Static, so kill feeds the killer thread without needing a reference to it.
     */
    private static LinkedList conns = new LinkedList();
    private int delay;

    SolanoConnKiller(int delay)
    {
        super("JDBC connection killer");
        this.delay = delay;
        setDaemon(true);
    }

    static void kill(Connection conn)
    {
        synchronized (conns) {
            conns.addLast(conn);
            conns.notifyAll();
        }
    }

    public void run()
    {
        while (true) {
            Connection conn;
            try {
                synchronized (conns) {
                    while (conns.isEmpty())
                        conns.wait();
                    conn = (Connection)conns.removeFirst();
                }
                // The delay runs outside the lock, so kill is not held up by it. The delay applies
                // to each connection in turn: with delay 5, three queued connections close about
                // 5, 10 and 15 seconds after the first is taken.
                if (delay > 0)
                    sleep(delay * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            try {
                conn.close();
            } catch (Exception e) {
                JVP.log.log("cannot close JDBC connection: " + e);
            }
        }
    }
}
