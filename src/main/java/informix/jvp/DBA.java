/*
 * Creates one log service and one trace service for a VP, built around JVP.log and JVP.traceable,
 * which must already be set. On success it starts both threads, publishes them in the static
 * fields, and only then gives them to the log and to tracing.
 */
package informix.jvp;

import informix.jvp.impl.JVPServiceImpl;

/**
 * The DBA service directory: the log and trace services of a VP.
 */
public class DBA
{
    public static JVPService logService = null;
    public static JVPService traceService = null;

    /**
     * Starts the log and trace services of VP vp and hands them to the log and to tracing, so that
     * a queue registered with a service receives each line.
     */
    public static boolean startServiceDirectory(int vp)
    {
        JVPServiceImpl logS = new JVPServiceImpl(JVP.log, "JVP log service VP " + vp);
        JVPServiceImpl traceS = new JVPServiceImpl(JVP.traceable, "JVP trace service VP " + vp);
        // If either service has no queue, nothing is started and the static fields keep their old
        // values, so the caller gets false and no service is left half started.
        if (logS.getQueue() == null || traceS.getQueue() == null)
            return false;
        logS.start();
        traceS.start();
        logService = logS;
        traceService = traceS;
        JVP.log.setService(logS);
        JVP.traceable.setService(traceS);
        return true;
    }
}
