/*
 * A per-session mailbox. Server calls post integer tasks with notifyDBATask, the DBA thread takes
 * them in posting order with waitDBATask, and taskDone sends the signal of the event made from the
 * caller's tcb.
 */
package informix.jvp.dbapplet.impl;

import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.impl.MTEventImpl;

import java.util.LinkedList;

/**
 * Hands the tasks that the server's calls post on to one DBA thread, and signals the caller's
 * TCB when the thread has done one.
 */
class DBAMonitorImpl implements DBAMonitor
{
    private String name;
    private MTEventImpl tcbEvent;
    private LinkedList tasks = new LinkedList();

    DBAMonitorImpl(String name, long tcb)
    {
        this.name = name;
        tcbEvent = new MTEventImpl(tcb);
    }

    public synchronized void notifyDBATask(int task)
    {
        tasks.addLast(new Integer(task));
        notifyAll();
    }

    /**
     * Waits for the next task posted to this monitor.
     */
    synchronized int waitDBATask() throws InterruptedException
    {
        // This is a loop rather than a single wait, so a spurious wakeup leaves the thread
        // waiting.
        while (tasks.isEmpty())
            wait();
        return ((Integer)tasks.removeFirst()).intValue();
    }

    /**
     * Tells the caller that its task is done.
     */
    void taskDone()
    {
        tcbEvent.sendSignal();
    }

    String getName()
    {
        return name;
    }
}
