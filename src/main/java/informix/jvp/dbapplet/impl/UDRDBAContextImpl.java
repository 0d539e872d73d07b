/*
 * Bootstraps the Java virtual processor and then serves the open, execute and close requests that
 * drive each Java UDR thread. init must run first: it sets up logging, loads the native library
 * and the property file, and builds tracing, an optional control port thread, an optional DBA
 * thread pool, helper threads, the security manager, the SAPI request free list and the JDBC
 * driver. It also fills the static fields that the later calls read. openContext binds a DBA
 * thread and monitor to an lminfo handle. execute, closeContext_phase1 and stmtClose then pass
 * task codes to that thread's monitor, and closeContext_phase2 closes the handle. init,
 * openContext, execute and the two close phases return 199 on success and -199 when they catch an
 * exception or a native call fails.
 */
package informix.jvp.dbapplet.impl;

import informix.jvp.DBA;
import informix.jvp.Debug;
import informix.jvp.JVP;
import informix.jvp.JVPError;
import informix.jvp.dbapplet.DBAManager;
import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.DBAThreadPool;
import informix.jvp.impl.JVPPropertiesImpl;
import informix.jvp.impl.LoggerImpl;
import informix.jvp.impl.MTAlarmThreadImpl;
import informix.jvp.impl.TraceStreamImpl;
import informix.jvp.impl.TraceableImpl;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Properties;

public class UDRDBAContextImpl {


    /**
     * Virtual processor id given to init; it is appended to the log file name under split logging
     * and passed to the service directory and to the jar list calls in UDRDBAManagerImpl.
     */
    public static int vpid;

    public static DBAManager udrDBAManager;
    public static DBAThreadPool dbaThreadPool = null;
    /**
     * Native language handle given to init, passed with vpid to the jar list calls in
     * UDRDBAManagerImpl.
     */
    public static long javaLangHandle = 0;
    public static SAPIRequestFreeList sapiFreeList;

    public static String DEFAULT_LOG_FILE_NAME = "jvp.log";
    public static final String DBA_THREAD_GROUP_NAME = "DBAPPLET";
    public static ThreadGroup dbaThreadGroup;
    public static IdleThreadImpl idleThread;
    public static YieldThreadImpl yieldThread;
    public static MTAlarmThreadImpl mtAlarmThread;
    public static JVPControl jvpControlThread;
    public static DBAMonitor javaListenerMonitor = null;
    private static SolanoConnKiller  connKiller = null;

    public static int init(String jvpDir, String nativeObject, 
				 String logFileName, String propsFileName,
				 int useNativeThread, int vp,
				 int startAlarmThread, long langHandle) {
      String property;
      try
      {
        // set VP ID for later use in JVP startup
        vpid = vp;
        javaLangHandle = langHandle;

        JVP.properties = new JVPPropertiesImpl();
        if (Debug.HAND_OFF)
	  Thread.currentThread().setPriority(2);
        else
	  Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        if (logFileName == null)
            logFileName = DEFAULT_LOG_FILE_NAME;
        // If the file cannot be opened, System.err stays as it was, and the logger and System.out
        // below are still bound to it.
        try {
           // append to the log file and flush on every write
           System.setErr(new PrintStream(new FileOutputStream(logFileName, true), true));
        } catch (Exception ex) {
           System.out.println("Cannot open JVP log file");
        }
        LoggerImpl logImpl = new LoggerImpl(System.err);
        JVP.log = logImpl;
        // From here on System.out writes to the same stream as System.err, so the println progress
        // messages land in the log file.
        System.setOut(System.err);

        // register default properties
        JVP.properties.setProperty("JVP.home.dir", jvpDir);
        JVP.properties.setProperty("JVP.libs.native", nativeObject);
        JVP.udrProperties = (Properties) JVP.properties;
        System.out.println("loading native library " + jvpDir + nativeObject);
        // The path is a plain concatenation, so jvpDir needs a trailing separator unless
        // nativeObject begins with one. The library loads before the property file is read, so
        // that file cannot change which library is loaded.
        System.load(jvpDir + nativeObject);
        // now override with properties in property file
	if (propsFileName != null) {
	    // convert relative property path (relative to $JVPDIR)
	    // to absolute property path
	    propsFileName = JVP.properties.getAbsolutePath(propsFileName);
	    System.out.println("Read JVP property file" + propsFileName);
	    try {
		// A read failure is only reported, and startup continues with the properties set so far.
		JVP.properties.loadFromFile(propsFileName);
	    } catch (java.lang.Exception ex) {
		System.out.println("Error: cannot read JVP property file");
	    }
	}
 
        // with split logging, each VP writes to its own log file
        int snum = JVP.properties.getSplitLog();
        // For example, with split logging on, vpid 3 and the default name, the DBA log goes to
        // jvp.log3 while System.err still writes to jvp.log.
        if (snum > 0)
        {
          logFileName = logFileName + vpid;
        }
        JVP.dbaLog = new DBALogImpl(logFileName,snum);

        new TraceStreamImpl();
        JVP.traceable = new TraceableImpl(new TraceStreamImpl());
        // get settings for UDR trace attribute values
        property = JVP.properties.getProperty("JVP.trace.verbose");
        if (property != null)
	  JVP.traceable.setVerbose(property);
        property = JVP.properties.getProperty("JVP.trace.timestampformat");
        if (property != null)
	  JVP.traceable.setTimeStampFormat(property);

	TraceableImpl.zoneTabInit(JVP.properties.getProperty("JVP.trace.settings"));

        // set up port to receive jvp class management commands
        int pnum = JVP.properties.getJVPControlPort();
        // A port of zero or less starts no control thread; as a daemon, the thread does not keep
        // the JVM alive.
        if (pnum > 0)
        {
	  jvpControlThread = new JVPControl(pnum);
          jvpControlThread.setName("JVP control monitor thread");
          jvpControlThread.setDaemon(true);
          jvpControlThread.start();
        }

	// make use of Thread Pool configurable
	int threadPoolSize = 20;
	int intervalVal = 5;
        property = JVP.properties.getProperty("JVP.dbathreadpool.poolsize");
        if (property == null) 
	    threadPoolSize = 20;
	else { 
	    // A non-numeric size throws NumberFormatException here, which the outer catch turns into
	    // -199.
	    threadPoolSize = new Integer(property);
	}
	// A size of zero or less leaves dbaThreadPool null, which makes openContext create and start a
	// fresh thread for each context.
	if (threadPoolSize > 0) {
            property = JVP.properties.getProperty("JVP.dbathreadpool.patrolinterval");
	    if (property == null) 
		intervalVal = 5;
	    else{
		intervalVal = new Integer(property);
	    }
	    // A negative interval is passed to the pool as 0, but the message below prints the value
	    // as read; for example, -2 gives a patrol interval of 0 and a log line that says -2.
	    dbaThreadPool = new DBAThreadPoolImpl(threadPoolSize, ((intervalVal > 0)?intervalVal:0));
	    System.out.println("DBAThread Pool is enabled with size = " +
			       threadPoolSize + " with patrol interval = " +
			        intervalVal);
	} else
	    System.out.println("DBAThread Pool is disabled");
      }
      catch (Throwable thr)
      {
        // A failure in this first stage returns before the manager, the helper threads or the
        // security manager are set up.
        thr.printStackTrace();
        JVPError.unexpectedException(true, thr);
        return -199;
      }

      try {

        udrDBAManager = new UDRDBAManagerImpl();
        JarHandler.mgr = (UDRDBAManagerImpl) udrDBAManager;

        JarHandler.thisOS = System.getProperty("os.name");

	dbaThreadGroup = new ThreadGroup(DBA_THREAD_GROUP_NAME);

        // The idle and yield threads start only when useNativeThread is 0.
        if (useNativeThread == 0) {

          	IdleThreadImpl.init();

          	idleThread = new IdleThreadImpl();
          	idleThread.setName("JVP Idle Thread");
          	idleThread.start();

          	yieldThread = new YieldThreadImpl();
          	yieldThread.setName("JVP Yield Thread");
          	yieldThread.start();
      	}
	if (startAlarmThread == 1) {
		// start the MT Alarm Thread
		mtAlarmThread = new MTAlarmThreadImpl();
		mtAlarmThread.setName("MT Alarm Thread");
        	mtAlarmThread.start();
	}

        SecurityManager sm = new JVPSecurityManagerImpl();
        System.setSecurityManager(sm);

        // build and initialise the SAPI request free list
        /* This free list is used to cache SAPIRequests. */
	int freelistSize = 20;
        property = JVP.properties.getProperty("JVP.reqFreeList.size");
        if (property == null) 
	    freelistSize = 20;
	else 
	    freelistSize = new Integer(property);
        // A size of zero or less falls back to 20; a non-numeric size throws, and init returns
        // -199.
        sapiFreeList = new SAPIRequestFreeList((freelistSize > 0)?freelistSize:20);

        // register the Informix JDBC driver
        Class.forName("com.informix.jdbc.IfxDriver");
 
	try {      
	  // A failed start, whether reported by false or by an exception, is only traced and does not
	  // fail init.
	  boolean res = DBA.startServiceDirectory(vpid);
	  if (res)
	    JVP.traceable.tracePrint("JVP.DBA.Context", 4, "STARTED DBA serviceDir"); 
	  else
	    JVP.traceable.tracePrint("JVP.DBA.Context", 4, "Failed to start DBA serviceDir"); 
	}
	catch (Exception e)
	{
	  JVP.traceable.tracePrint("JVP.DBA.Context", 4, "Failed to start DBA serviceDir: " + e);
	}
	// A failure here is logged, but init still returns 199.
	try {
          connKiller = new SolanoConnKiller(-1);             
          connKiller.start();  // code to kill jdbc connection
	}
	catch (Exception e) {
	  e.printStackTrace();
	  JVPError.unexpectedException(true, e);
	}

        return 199;
      }	catch (Exception exce) {
	JVPError.unexpectedException(false, exce);
	return -199;
      }
    }


    /**
     * Stops the idle, yield and alarm helper threads through their static terminate methods; the
     * control thread and the pool are left alone.
     */
    public static void terminate() {
	IdleThreadImpl.terminate();
	YieldThreadImpl.terminate();
	MTAlarmThreadImpl.terminate();
    }

    /**
     * With udrDbaThread null, a new monitor is made and a thread is created or taken from the
     * pool, registered in lminfo, and then started or signalled; otherwise the given thread and
     * its monitor are reused. In both cases a new PerJavaUDRContext is set on the thread and in
     * lminfo before the monitor gets task 1.
     */
    public static int openContext(long lminfo, DBAThreadImpl udrDbaThread)
    {
        DBAThreadImpl dbaThread = null;
        DBAMonitorImpl dbaMonitor = null;
        String modName = null, dbaName = null;
        try {
            JVP.traceable.tracePrint("JVP.DBA.Context",4,"processing open context request");
            modName = UDRLMInfo.getModuleName(lminfo);
            if (modName == null) {
                new JVPError(14,1,"open context: null module name").log(true);
                return -199;
            }
            else {
                JVP.traceable.tracePrint("JVP.DBA.Context",5,"module name: "+modName);
            }

            JVP.traceable.tracePrint("JVP.JLM",1,"load module "+modName);

            // The unique name is computed even when an existing thread is reused; in that case it
            // only names the new PerJavaUDRContext.
            dbaName = DBAThreadSupport.getUniqueThreadName(modName);
            if (udrDbaThread == null)
            {
		if (TimeEventTrace.tracing) TimeEventTrace.StartEvent(24, 1);

                JVP.traceable.tracePrint("JVP.JLM",4,"Starting a new JAVA UDR thread: open context for "+dbaName+" of thread group " + dbaThreadGroup.toString());

                dbaMonitor = new DBAMonitorImpl(dbaName, UDRLMInfo.getTCB(lminfo));

                if (dbaThreadPool == null)
                {
                    dbaThread = new DBAThreadImpl(dbaThreadGroup, dbaName, dbaMonitor, null);
                }
                else
                {
                    dbaThread = (DBAThreadImpl)dbaThreadPool.getDBAThreadFromPool(dbaThreadGroup, dbaName, dbaMonitor);
                }

                JVP.traceable.tracePrint("JVP.DBA.Context",5,"tcb: "+UDRLMInfo.getTCB(lminfo));
                // Registration comes before start or signal, so a null result returns -199 without
                // the thread being started or woken.
                Object res = UDRLMInfo.udrContextOpenSetLMINfo(lminfo, dbaThread, dbaMonitor, dbaThread.getThreadUID());
        	if ( res == null) return -199;

        	// this call in turn would spawn off a new thread running the user SPL request
        	JVP.traceable.tracePrint("JVP.DBA.Thread",2,"starting dbaThread");

                // Matches the creation branch above: a thread built here is started, and a pooled
                // one is signalled.
                if (dbaThreadPool == null)
                {
                    dbaThread.start();
                }
                else
                {
                    dbaThread.signalDBMSWork();
                }

		if (TimeEventTrace.tracing) TimeEventTrace.StopEvent(24, 1);
		
            }
            else
            { 
              dbaThread = udrDbaThread;
              dbaMonitor = (DBAMonitorImpl)dbaThread.dbaMonitor;
            }

            PerJavaUDRContext p = new PerJavaUDRContext(dbaName, modName, dbaMonitor, lminfo);

            dbaThread.setCurrentUDRContext(p);
            Object res = UDRLMInfo.setUDRContext(lminfo, p);

	    if ( res == null) {
                JVP.traceable.tracePrint("JVP.DBA.Thread",2,"setUDRContext returns : res == null");
                return -199;
            }

            // Task 1 is sent only after both context settings above have succeeded.
            dbaMonitor.notifyDBATask(1);
	    JVP.traceable.tracePrint("JVP.DBA.Context",5,"done monitor: "+dbaMonitor.toString()+" "+dbaMonitor.getName());
            return 199;
        }
        catch (Exception exce) {
	    JVPError.unexpectedException(false, exce);
            return -199;
        }
    }

    /**
     * Looks up the thread stored by openContext, refreshes its current context from lminfo and
     * sends task 2. A null thread from lminfo raises NullPointerException, which is caught and
     * gives -199.
     */
    public static int execute(long lminfo)
    {
        try {

            JVP.traceable.tracePrint("JVP.DBA.Context",4,"activate JAVA UDR");

            DBAThreadImpl dbaThread = UDRLMInfo.getDBAThread(lminfo);

            JVP.traceable.tracePrint("JVP.JLM",3,"activate JAVA UDR: "+dbaThread.toString()+" LMINFO "+lminfo+" T#"+dbaThread.getThreadUID());
            DBAMonitor dbaMonitor = dbaThread.dbaMonitor;
            dbaThread.setCurrentUDRContext(UDRLMInfo.getUDRContext(lminfo));
            dbaMonitor.notifyDBATask(2);
            return 199;
        }
        catch (Exception exce) {
	    JVPError.unexpectedException(false, exce);
            return -199;
        }
    }

    /**
     * Sends task 3 when lminfo marks the Java thread as not shared, and task 4 otherwise. It
     * returns right after notifying the monitor; the handle itself is closed later by
     * closeContext_phase2.
     */
    public static int closeContext_phase1(long lminfo)
    {
        try {

            JVP.traceable.tracePrint("JVP.DBA.Context",4,"Calling close context()");

            DBAThreadImpl dbaThread = UDRLMInfo.getDBAThread(lminfo);
            DBAMonitor dbaMonitor = dbaThread.dbaMonitor;
            dbaThread.setCurrentUDRContext(UDRLMInfo.getUDRContext(lminfo));
            if (UDRLMInfo.noShareJThread(lminfo))
            {
                dbaMonitor.notifyDBATask(3);
            }
            else
            {
                dbaMonitor.notifyDBATask(4);
            }
            JVP.traceable.tracePrint("JVP.DBA.Context",4,"Wait for destruction of "+dbaThread.getThreadUID());
            return 199;

        }
        catch (Exception exce) {
	    JVPError.unexpectedException(false, exce);
            return -199;
        }
    }

    /**
     * closeContext_phase1 reads the thread and context from lminfo, so it has to run before this
     * call closes the handle.
     */
    public static int closeContext_phase2(long lminfo)
    {
        try {

            JVP.traceable.tracePrint("JVP.DBA.Context",4,"processing close context request");
            UDRLMInfo.close(lminfo); 
            
           
            return 199;
        }
        catch (Exception exce) {
	    JVPError.unexpectedException(false, exce);
            return -199;
        }
    }

    /**
     * Asks the given Java UDR thread to close its context.
     *
     * @param ToBeKilledJavaUDRThread  the thread whose context is closed
     * @return   the value 199
     */
    public static int stmtClose( DBAThreadImpl ToBeKilledJavaUDRThread ) {
        JVP.traceable.tracePrint("JVP.DBA.Context",2, "start statementClose"); 
        if (TimeEventTrace.tracing) TimeEventTrace.StartEvent(24, 1);                            
        // Task 3 is the code closeContext_phase1 sends for an unshared thread. Nothing is caught
        // here, so a null thread or monitor throws to the caller.
        ToBeKilledJavaUDRThread.dbaMonitor.notifyDBATask(3);
        if (TimeEventTrace.tracing) TimeEventTrace.StopEvent(24, 1);                                                    
        JVP.traceable.tracePrint("JVP.DBA.Context",2, "end statementClose");
        return 199;
    }

    /**
     * init leaves this null; it changes only through setJavaListenerMonitor.
     */
    public static DBAMonitor getJavaListenerMonitor()
    {
	return javaListenerMonitor;
    }

    public static void setJavaListenerMonitor(DBAMonitor jListenMon)
    {
	javaListenerMonitor = jListenMon;
    }

    public static SAPIRequestFreeList getSapiFreeList() {
	return sapiFreeList;
    }
}
