/*
 * Runs a daemon loop. It first reads an interval in seconds from the native getSlaveAlarmTime,
 * then repeatedly sleeps that long and calls native alarmHandling until terminate clears the run
 * flag. When the loop ends, the thread sets the terminate flag that getTerminateStatus reports.
 * run_status and terminate_status are static and are touched only through static synchronized
 * methods.
 */
package informix.jvp.impl;

import informix.jvp.JVPError;

/**
 * Daemon thread that periodically calls the native alarm handling,
 * sleeping for the alarm time obtained from the native side.
 */

public class MTAlarmThreadImpl extends Thread
{
    private static boolean run_status = true;
    private static boolean terminate_status = false;
    private static int alarm_time = 3;

    public MTAlarmThreadImpl()
    {
	setDaemon(true);
    }

    public void run()
    {
        try
        {
          // If this throws an Exception, alarm_time keeps its starting value of 3, so each sleep
          // lasts 3000 ms.
          alarm_time = getSlaveAlarmTime();
	  System.err.println( "Alarm Time set to " + alarm_time );
        }
        catch(Exception ce)
        {
            JVPError.unexpectedException(false, ce);
        }

        while(getRunStatus())
        {
            try
            {
                // An interrupt skips alarmHandling for that round, because the exception leaves
                // the try before the call; the run flag is then checked again.
                Thread.sleep(alarm_time*1000);
		alarmHandling();
            }
            catch(InterruptedException ce)
            {
                JVPError.unexpectedException(false, ce);
            }
        }

        System.err.println( "MT Alarm thread terminate");
        setTerminateStatus();
    }

    //sync'ed method
    static synchronized boolean getRunStatus()
    {
      return(run_status);
    }

    public static synchronized boolean getTerminateStatus()
    {
      return(terminate_status);
    }

    /**
     * This only clears the flag, so the thread ends after its current sleep and one more
     * alarmHandling call.
     */
    public static synchronized void terminate()
    {
      run_status = false;
    }

    static synchronized void setTerminateStatus()
    {
      terminate_status = true;
    }

    synchronized void setAlarmTime(int alarm_interval)
    {
	alarm_time = alarm_interval;
    }

    native void alarmHandling();
    native int getSlaveAlarmTime();

}
