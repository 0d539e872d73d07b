package informix.jvp.dbapplet.impl;

import informix.jvp.JVPError;

/*
* A helper thread that periodically wakes up the MT idle thread
*/
public class YieldThreadImpl extends Thread
{
    /**
     * These are static, so terminate() stops every instance. Nothing sets run_status back to true,
     * so the flag cannot be reused for a later run.
     */
    private static boolean run_status = true;
    private static boolean terminate_status = false;

    public void run()
    {
        try
        {
            //set the priority for this thread to the highest possible
            setPriority( Thread.MAX_PRIORITY);
        }
        catch(Exception ce)
        {
            // A failure to raise the priority is only logged, and the thread keeps running at its
            // current priority.
            JVPError.unexpectedException(false, ce);
        }

        while(getRunStatus())
        {
            try
            {
                // terminate() is only noticed after the sleep ends, so stopping can take up to 5
                // seconds.
                Thread.sleep(5000);
            }
            catch(InterruptedException ce)
            {
                // An interrupt is logged and does not end the loop; the wake-up below still
                // happens.
                JVPError.unexpectedException(false, ce);
            }
            IdleThreadImpl.wakeUpMT();
        }

        System.err.println( "Yield thread terminate");
        // This is set only after the loop exits, so getTerminateStatus() turns true once no
        // further wakeUpMT calls will be made.
        setTerminateStatus();
    }

    //sync'ed method to read the run status
    static synchronized boolean getRunStatus()
    {
      return(run_status);
    }

    //sync'ed method to read the termination status
    static synchronized boolean getTerminateStatus()
    {
      return(terminate_status);
    }

    //sync'ed method to request termination
    static synchronized void terminate()
    {
      run_status = false;
    }

    //sync'ed method to mark the thread as terminated
    static synchronized void setTerminateStatus()
    {
      terminate_status = true;
    }
}
