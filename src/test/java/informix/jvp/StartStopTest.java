/*
 * The first test runs plain SQL with pool, free-list and DBA trace settings and checks the
 * startup, pool and thread-termination lines in the log; the second points -props at a missing
 * file and checks that the defaults hold.
 */
package informix.jvp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The server starts the JVP, runs plain SQL through a direct connection and stops the JVP.
 */
public class StartStopTest
{
    @Test
    public void startsRunsSqlAndStops() throws Exception
    {
        ServerRun s = new ServerRun().props("JVP.dbathreadpool.poolsize=0\nJVP.reqFreeList.size=3\n"
                                            + "JVP.trace.settings=JVP.DBA=4\n");
        String out = s.run("create table t(a int, b varchar(10));\n"
                           + "insert into t values(1, 'x');\ninsert into t values(2, 'y');\n"
                           + "select a, b from t order by a;\n");
        assertTrue(out, out.contains("Java VM embedded okay:"));
        assertTrue(out, out.contains("init returned 199"));
        assertTrue(out, out.contains("1|x\n2|y\n"));
        String log = s.log();
        // With no timestamp format set, the stamp reads from hours down to milliseconds.
        assertTrue(log, log.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d JVP#1: .*"));
        assertTrue(log, log.contains("DBAThread Pool is disabled"));
        assertTrue(log, log.contains("STARTED DBA serviceDir"));
        assertTrue(log, log.contains("Alarm Time set to"));
        assertTrue(log, log.contains("MT Alarm thread terminate"));
        assertTrue(log, log.contains("Idle thread terminate"));
        assertTrue(log, log.contains("Yield thread terminate"));
    }

    @Test
    public void missingPropertiesFileLeavesTheDefaults() throws Exception
    {
        ServerRun s = new ServerRun();
        // No props file was written, so the only -props option is this missing file; the query
        // against systables shows plain SQL still runs.
        String out = s.run("select 1 from 'informix'.systables where tabname = 'sysprocedures';\n",
                           "-props", "nosuchfile.props");
        assertTrue(out, out.contains("init returned 199"));
        assertTrue(out, out.contains("1\n"));
        String log = s.log();
        assertTrue(log, log.contains("DBAThread Pool is enabled with size = 20 with patrol interval = 5"));
        // Without the JVP.DBA zone set, the STARTED line that appeared at level 4 stays out.
        assertFalse(log, log.contains("STARTED DBA serviceDir"));
    }
}
