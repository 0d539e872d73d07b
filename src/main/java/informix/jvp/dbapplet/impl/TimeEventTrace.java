/*
 * Keeps a start time per event and thread in a shared Hashtable and, when that pair stops, traces
 * the elapsed time in microseconds at level 1.
 */
package informix.jvp.dbapplet.impl;

import informix.jvp.JVP;

/**
 * Times events of the JVP when JVP.timeEventTrace is on: StartEvent and StopEvent bracket an
 * event of a thread, and the elapsed time is traced in zone JVP.TimeEvent.
 */
class TimeEventTrace
{
    /**
     * Read once, when the class is initialized; it is false if JVP.properties is still null at
     * that moment.
     */
    static boolean tracing = JVP.properties != null && JVP.properties.getSwitch("JVP.timeEventTrace");
    private static java.util.Hashtable started = new java.util.Hashtable();

    static void StartEvent(int event, int thread)
    {
        // Event 5 on thread 12 uses the key "5/12"; a second start for the same pair overwrites
        // the first.
        started.put(event + "/" + thread, new Long(System.nanoTime()));
    }

    static void StopEvent(int event, int thread)
    {
        Long t0 = (Long)started.remove(event + "/" + thread);
        // A stop with no matching start traces nothing; 2,500,000 ns shows as 2500 us.
        if (t0 != null)
            JVP.traceable.tracePrint("JVP.TimeEvent", 1, "event " + event + " T#" + thread + ": "
                                     + (System.nanoTime() - t0.longValue()) / 1000 + " us");
    }
}
