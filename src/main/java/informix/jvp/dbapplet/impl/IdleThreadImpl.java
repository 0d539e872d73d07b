/*
 * A thread that parks on a shared lock and yields once per wakeup. wakeUpMT counts wakeups,
 * terminate or an interrupt stops the thread, and init resets the static state so an idle thread
 * can run again.
 */
package informix.jvp.dbapplet.impl;

/**
 * The JVP's idle thread: it sleeps until wakeUpMT (called by the yield thread) wakes it, and then
 * yields the processor to the other threads of the VP.
 */
public class IdleThreadImpl extends Thread
{
    private static Object lock = new Object();
    private static boolean run_status = true;
    private static int wakeups = 0;

    static void init()
    {
        synchronized (lock) {
            run_status = true;
            wakeups = 0;
        }
    }

    public void run()
    {
        synchronized (lock) {
            while (run_status) {
                // Comparing a counter, rather than waiting once, keeps spurious wakeups from
                // causing a yield.
                int seen = wakeups;
                while (run_status && seen == wakeups) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        run_status = false;
                    }
                }
                // The yield happens while the lock is held, so a concurrent wakeUpMT waits until
                // this thread is back in wait.
                Thread.yield();
            }
        }
        System.err.println("Idle thread terminate");
    }

    static void wakeUpMT()
    {
        synchronized (lock) {
            wakeups++;
            lock.notifyAll();
        }
    }

    static void terminate()
    {
        synchronized (lock) {
            run_status = false;
            lock.notifyAll();
        }
    }
}
