package informix.jvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The JVP log, zoned tracing, the split DBA log and the log and trace services, seen through
 * the server stand-in's log.
 */
public class LogTest
{
    static final String DESCRIBE = RoutineTest.fn("descr", "int, varchar(10)", "lvarchar",
                                                  "describe(int, java.lang.String)")
        + "execute function descr(1, 'x');\n";

    /**
     * The (?s) flag lets a dot cross newlines, and the outer .* lets the pattern sit anywhere,
     * because matches needs the whole text to match.
     */
    static void has(String text, String regex)
    {
        assertTrue(text, text.matches("(?s).*" + regex + ".*"));
    }

    @Test
    public void logsWithTimeStampsThreadsAndZones() throws Exception
    {
        // JVP.JLM=x is malformed and is reported, yet the JLM load line still appears under JVP=2
        // while the deeper JLM.PARAM line stays out.
        ServerRun s = new ServerRun().props("JVP.trace.timestampformat=HH:mm\nJVP.timeEventTrace=on\n"
                                            + "JVP.trace.settings=JVP=2,JVP.DBA=5,jvptest=1,JVP.JLM=x\n");
        s.run(DESCRIBE);
        String log = s.log();
        has(log, "\nT#1 \\d\\d:\\d\\d JVP#1: describe called with 1\n");
        has(log, "\n\\d\\d:\\d\\d JVP#1: TraceableImpl: Poorly formatted trace zone settings:JVP.JLM = x\n");
        has(log, "JVP#1: Trace: jvptest: describe traced x\n");
        has(log, "JVP#1: Trace: JVP.DBA.Context: processing open context request\n");
        has(log, "JVP#1: Trace: JVP.JLM: load module jvptest.Routines\n");
        assertFalse(log, log.contains("Trace: JVP.JLM.PARAM: JavaToClass"));
        has(log, "JVP#1: Trace: JVP.TimeEvent: event 22 T#1: \\d+ us\n");
    }

    @Test
    public void timeStampsOffOrBadAndVerboseOff() throws Exception
    {
        // An empty format drops the stamp and verbose 0 drops the "Trace: zone:" prefix, so the
        // log line and the trace line share one bare JVP#1 prefix.
        ServerRun s = new ServerRun().props("JVP.trace.timestampformat=\nJVP.trace.verbose=0\n"
                                            + "JVP.trace.settings=jvptest=1\n");
        s.run(DESCRIBE);
        has(s.log(), "\nJVP#1: describe called with 1\nJVP#1: describe traced x\n");
        has(s.log(), " JVP#1: TraceStreamImpl: set verbose to false\n");
        // Empty SQL only starts and stops the JVP; the bad format is reported, and stamps fall
        // back to date and time with milliseconds.
        s.props("JVP.trace.timestampformat=qq\n").run("");
        has(s.log(), "\nBad timestamp format qq\n\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} JVP#1: ");
    }

    @Test
    public void tracesToTheTraceFileOrFallsBackToTheLog() throws Exception
    {
        ServerRun s = new ServerRun();
        s.props("JVP.trace.settings=jvptest=1\nJVP.trace.file=" + new File(s.dir, "trace.out") + "\n");
        s.run(DESCRIBE + "create function tn(lvarchar) returns lvarchar external name "
              + "'jvptest.Services.traceNull(java.lang.String)' language java;\nexecute function tn('n:');\n");
        // Trace-file lines start with the full date stamp and have no JVP#1 tag, and the log gets
        // none of them.
        has(s.read("trace.out"), ": n:nullnullnull\n");
        has(s.read("trace.out"), "^\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: Trace: jvptest: describe traced x\n");
        assertFalse(s.log().contains("describe traced"));
        // An unreachable trace file is reported, and the trace lines go to the log instead.
        s.props("JVP.trace.settings=jvptest=1\nJVP.trace.file=/nonexistent/trace.out\n").run(DESCRIBE);
        has(s.log(), "TraceStreamImpl: could not access /nonexistent/trace.out using System.err for trace stream\n");
        has(s.log(), "JVP#1: Trace: jvptest: describe traced x\n");
    }

    @Test
    public void servicesHandEachLineToRegisteredQueues() throws Exception
    {
        ServerRun s = new ServerRun().props("JVP.trace.settings=jvptest=1\n");
        String out = s.run("create function lq(varchar(10)) returns lvarchar external name "
                           + "'jvptest.Services.logQueue(java.lang.String)' language java;\nexecute function lq('m');\n"
                           + "create function tq(lvarchar) returns lvarchar external name "
                           + "'jvptest.Services.traceQueue(java.lang.String)' language java;\n"
                           + "execute function tq('ABCDEFGHIJKLMNOPQRSTUVWXYZ');\n");
        has(out, "\nT#1 [^|]* JVP#1: m 1\\|T#1 [^|]* JVP#1: m 2\\|end\n");
        // The 26 letters come back as 26 hex values wrapped after 22, and the log splits them the
        // same way.
        has(out, "\nTrace: jvptest: 41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50 51 52 53 54 55 56\n57 58 59 5a\n");
        has(s.log(), "JVP#1: 41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50 51 52 53 54 55 56\n[^\n]*JVP#1: 57 58 59 5a\n");
    }

    @Test
    public void splitLogStartsAFreshFileKeepingThePrevious() throws Exception
    {
        ServerRun s = new ServerRun().props("JVP.splitLog=2\nJVP.trace.settings=JVP=5\n");
        s.run(DESCRIBE + DESCRIBE);
        String old = s.read("jvp.log1.old");
        has(old, "JVP#1: ");
        // The rotated file has passed 2048 characters by less than 1000, so the switch comes soon
        // after that bound is crossed.
        assertTrue(old.length() >= 2048 && old.length() < 2048 + 1000);
        has(s.read("jvp.log1"), "JVP#1: ");
        assertFalse(s.log().contains("JVP#1: "));
        has(s.log(), "loading native library");
    }
}
