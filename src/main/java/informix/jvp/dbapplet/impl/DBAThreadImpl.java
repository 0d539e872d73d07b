/*
 * Runs UDR work on a daemon thread, one session at a time. Each task is acknowledged through the
 * monitor once it is done. A pooled thread then sleeps in waitForWork until signalDBMSWork, reads
 * its monitor again and serves the next session. A routine's failure becomes a server error
 * through raiseUDRError, and a closed context's JDBC connection is handed to SolanoConnKiller.
 */
package informix.jvp.dbapplet.impl;

import com.informix.udr.UDREnv;

import informix.jvp.JVP;
import informix.jvp.JVPError;
import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.DBAThread;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A thread that runs the Java UDRs of one session: it takes the tasks its monitor hands on
 * (1 open, 2 execute, 3 close and end, 4 close and stay) and signals the caller after each.
 * A pooled thread goes back to its pool when its session ends.
 */
public class DBAThreadImpl extends Thread implements DBAThread
{
    /**
     * The code the server gets for a routine that throws anything but an SQLException.
     */
    static final int UDR_EXCEPTION = -9445;

    /**
     * Shared by all threads and raised only under the class lock, so UIDs are unique and start at
     * 1.
     */
    private static int lastUID = 0;

    public DBAMonitor dbaMonitor;
    int threadUID;
    private DBAThreadPoolImpl pool;
    /**
     * A latched flag rather than a bare notify, so a signalDBMSWork that arrives before the thread
     * reaches waitForWork is not lost.
     */
    private boolean hasWork = false;
    private PerJavaUDRContext currentContext = null;
    private SAPIRequestImpl sapiReqCache = null;

    /**
     * Records the error of the routine call lminfo for the server.
     */
    static native void raiseUDRError(long lminfo, int code, String message);

    DBAThreadImpl(ThreadGroup group, String name, DBAMonitorImpl monitor, DBAThreadPoolImpl pool)
    {
        super(group, name);
        dbaMonitor = monitor;
        this.pool = pool;
        synchronized (DBAThreadImpl.class) {
            threadUID = ++lastUID;
        }
        // A daemon thread, so the JVM can exit while DBA threads are waiting for tasks.
        setDaemon(true);
    }

    public void run()
    {
        try {
            do {
                // Pooled threads, whether new or reused, wait to be woken before each session; a
                // thread without a pool goes straight to its monitor.
                if (pool != null)
                    waitForWork();
            } while (serveSession());
        } catch (InterruptedException e) {
            JVPError.unexpectedException(false, e);
        }
        JVP.traceable.tracePrint("JVP.DBA.Thread", 2, "DBA thread T#" + threadUID + " ends");
    }

    /**
     * Runs the tasks of one session until its close; true when the thread went back to the pool.
     */
    private boolean serveSession() throws InterruptedException
    {
        // Read at the start of each session because the pool rebinds a reused thread to a new
        // monitor.
        DBAMonitorImpl mon = (DBAMonitorImpl)dbaMonitor;
        while (true) {
            int task = mon.waitDBATask();
            JVP.traceable.tracePrint("JVP.DBA.Thread", 4, "T#" + threadUID + " task " + task);
            boolean pooled = false;
            switch (task) {
                case 2:
                    execute();
                    break;
                case 3:
                    closeContext();
                    // The context is closed and the thread is back in the pool before the caller
                    // is signalled. With no pool, or with a full one, pooled is false and run lets
                    // the thread end.
                    pooled = pool != null && pool.returnToPool(this);
                    mon.taskDone();
                    return pooled;
                case 4:
                    closeContext();
                    break;
                // Task 1 and any other number do no work here, but they are still acknowledged
                // below.
                default:
                    break;
            }
            mon.taskDone();
        }
    }

    private void execute()
    {
        PerJavaUDRContext ctx = currentContext;
        try {
            // An SQLException keeps its own code and message. Anything else, Errors included,
            // becomes UDR_EXCEPTION with its toString: for example, IllegalStateException("x")
            // gives -9445 and "java.lang.IllegalStateException: x". The thread carries on either
            // way.
            ctx.invokeUDR();
        } catch (SQLException e) {
            raiseUDRError(ctx.getLminfo(), e.getErrorCode(), e.getMessage());
        } catch (Throwable t) {
            raiseUDRError(ctx.getLminfo(), UDR_EXCEPTION, t.toString());
        }
    }

    /**
     * The context's JDBC connection goes to the connection killer.
     */
    private void closeContext()
    {
        // A null context makes a repeated close task harmless.
        if (currentContext == null)
            return;
        currentContext.cleanup();
        // The connection is handed off rather than closed here, so this thread does not wait for
        // the close to finish.
        Connection conn = ((UDREnvImpl)currentContext.getUDREnv()).releaseJdbcConn();
        if (conn != null)
            SolanoConnKiller.kill(conn);
        currentContext = null;
    }

    private synchronized void waitForWork() throws InterruptedException
    {
        while (!hasWork)
            wait();
        // The flag is cleared on waking, so the next session needs a new signal.
        hasWork = false;
    }

    /**
     * Wakes a pooled thread for the session of its monitor.
     */
    synchronized void signalDBMSWork()
    {
        hasWork = true;
        notifyAll();
    }

    public int getThreadUID()
    {
        return threadUID;
    }

    PerJavaUDRContext getCurrentUDRContext()
    {
        return currentContext;
    }

    void setCurrentUDRContext(PerJavaUDRContext ctx)
    {
        currentContext = ctx;
    }

    public UDREnv getUDREnv()
    {
        return currentContext.getUDREnv();
    }

    SQLJParamImpl getParamMgr()
    {
        return currentContext.getParamMgr();
    }

    String getModuleName()
    {
        return currentContext.getModuleName();
    }

    SAPIRequestImpl getSAPIReqFromThreadCache()
    {
        // One cached request per thread; it is null until set and again after clear.
        return sapiReqCache;
    }

    void clearSAPIReqThreadCache()
    {
        sapiReqCache = null;
    }

    void setSAPIReqThreadCache(SAPIRequestImpl req)
    {
        sapiReqCache = req;
    }

    /**
     * The Java name of the code set of the client locale (e.g. "en_us.utf8" gives UTF-8), or null.
     */
    String getEncoding()
    {
        String loc = getUDREnv().getClientLocale();
        int dot = loc.indexOf('.');
        if (dot < 0)
            return null;
        String cs = loc.substring(dot + 1).toLowerCase();
        // ISO 8859 code sets get the ISO- prefix, so "en_us.8859-1" becomes "ISO-8859-1"; an
        // unknown or illegal name gives null.
        if (cs.startsWith("8859-"))
            cs = "ISO-" + cs;
        try {
            return Charset.forName(cs).name();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The language and territory of the client locale, e.g. "en_us".
     */
    String getLocale()
    {
        String loc = getUDREnv().getClientLocale();
        int dot = loc.indexOf('.');
        // Without a dot, the whole locale string is returned.
        return (dot < 0) ? loc : loc.substring(0, dot);
    }
}
