/*
 * One test asks the JVP monitor on its control port, first through askMonitor and then through the
 * jvpcontrol routine, and checks each answer line in order.
 */
package informix.jvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The JVP monitor on its control port, asked directly and through the jvpcontrol routine.
 */
public class MonitorTest
{
    @Test
    public void answersThreadsMemoryAndUnknownCommands() throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        // Freeing a spare port and setting the property one below it makes the monitor listen on
        // that freed port, which the log check at the end expects.
        int base = free.getLocalPort() - 1;
        free.close();
        ServerRun s = new ServerRun().props("JVP.monitor.port=" + base + "\n");
        String out = RoutineTest.results(s.run(
            "create function ask(int) returns lvarchar external name "
            + "'jvptest.Services.askMonitor(int)' language java;\n"
            + "execute function ask(1);\nexecute function ask(2);\nexecute function ask(3);\n"
            + "execute function jvpcontrol('threads 1');\nexecute function jvpcontrol('memory 1');\n"
            + "execute function jvpcontrol('thread 1');\nexecute function jvpcontrol('');\n"
            + "execute function jvpcontrol('memory 1 2');\nexecute function jvpcontrol('threads 2');\n"));
        String[] lines = out.split("\n");
        assertTrue(out, lines[0].matches("\\d+\\|Thread\\[.*"));
        assertTrue(out, out.contains("Thread[JVP control monitor thread,"));
        assertTrue(out, lines[1].matches("1\\|Memory \\d+ bytes free, \\d+ bytes total"));
        assertEquals("255", lines[2]);
        // The three askMonitor answers fill indexes 0 to 2, so the threads 1 answer starts at
        // index 3 and may print several Thread lines.
        int n = 3;
        while (lines[n].startsWith("Thread["))
            n++;
        assertTrue(out, n > 3);
        assertTrue(out, lines[n].matches("Memory \\d+ bytes free, \\d+ bytes total"));
        assertEquals("error -9492: command syntax error", lines[n + 1]);
        assertEquals("error -9492: command syntax error", lines[n + 2]);
        assertEquals("error -9492: too many arguments", lines[n + 3]);
        // The threads 2 request ends in a connection error rather than an answer.
        assertTrue(out, lines[n + 4].startsWith("error -9481: java.net.ConnectException"));
        assertTrue(s.log(), s.log().contains("JVP monitor thread starts on port " + (base + 1)));
    }
}
