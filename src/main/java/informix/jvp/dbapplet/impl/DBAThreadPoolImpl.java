/*
 * Reuses DBA threads across sessions. returnToPool parks a thread whose session has closed,
 * getDBAThreadFromPool hands out the oldest idle thread or starts a new one, and a patrol thread
 * removes idle threads that have died. All three take the pool's lock.
 */
package informix.jvp.dbapplet.impl;

import informix.jvp.JVP;
import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.DBAThreadPool;

import java.util.LinkedList;

/**
 * Keeps up to poolSize idle DBA threads for the next contexts. A patrol thread drops the idle
 * threads that have died, every patrolInterval seconds (never for 0).
 */
class DBAThreadPoolImpl implements DBAThreadPool
{
    private int poolSize;
    private LinkedList idle = new LinkedList();

    DBAThreadPoolImpl(int poolSize, final int patrolInterval)
    {
        this.poolSize = poolSize;
        if (patrolInterval > 0) {
            Thread patrol = new Thread("DBAThread Pool patrol") {
                public void run() {
                    while (true) {
                        try {
                            // Long arithmetic keeps a large interval from overflowing as int
                            // milliseconds.
                            sleep(patrolInterval * 1000L);
                        } catch (InterruptedException e) {
                            return;
                        }
                        patrol();
                    }
                }
            };
            patrol.setDaemon(true);
            patrol.start();
        }
    }

    /**
     * An idle thread if there is one, renamed and bound to the monitor; else a new started one.
     * Either waits for signalDBMSWork.
     */
    public synchronized Thread getDBAThreadFromPool(ThreadGroup group, String name, DBAMonitor monitor)
    {
        DBAThreadImpl th;
        if (idle.isEmpty()) {
            th = new DBAThreadImpl(group, name, (DBAMonitorImpl)monitor, this);
            // The new thread starts at once; because it has a pool, it first waits in waitForWork.
            th.start();
        } else {
            // Idle threads are taken oldest first; the new monitor set below is what serveSession
            // reads when the thread wakes.
            th = (DBAThreadImpl)idle.removeFirst();
            th.setName(name);
            th.dbaMonitor = monitor;
            JVP.traceable.tracePrint("JVP.DBA.Pool", 3, "reuse T#" + th.getThreadUID() + " for " + name);
        }
        return th;
    }

    /**
     * Takes back a thread whose context is closed; false when the pool is full.
     */
    synchronized boolean returnToPool(DBAThreadImpl th)
    {
        // With poolSize 0 no thread is kept; with poolSize 2 and two threads already idle, a third
        // thread gets false and ends.
        if (idle.size() >= poolSize)
            return false;
        idle.addLast(th);
        return true;
    }

    synchronized void patrol()
    {
        // The loop runs backwards so that removing an index does not skip the next element.
        for (int i = idle.size() - 1; i >= 0; i--)
            if (!((Thread)idle.get(i)).isAlive())
                idle.remove(i);
        JVP.traceable.tracePrint("JVP.DBA.Pool", 4, "patrol: " + idle.size() + " idle DBA threads");
    }
}
