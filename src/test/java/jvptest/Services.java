/*
 * UDRs that exercise the JVP's service queues and its control port from inside a routine. The log
 * and trace routines register a JVPServiceQueue with DBA's log or trace service. They then write
 * through JVP.log or JVP.traceable and read back what the queue received before unregistering it.
 * askMonitor instead talks to this VP's monitor over a local socket.
 */
package jvptest;

import informix.jvp.DBA;
import informix.jvp.JVP;
import informix.jvp.JVPServiceQueue;
import informix.jvp.impl.TraceableImpl;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * UDRs that listen to the JVP's log and trace services.
 */
public class Services
{
    /**
     * Logs text 1 and 2 with a queue registered to the log service, then 3 once it is
     * unregistered; returns what the queue received.
     */
    public static String logQueue(String text)
    {
        JVPServiceQueue q = DBA.logService.register();
        JVP.log.log(text + " 1");
        JVP.log.log(text + " 2");
        String got = q.getNext() + "|" + q.getNext();
        DBA.logService.unregister(q);
        JVP.log.log(text + " 3");
        // The last getNext yields "end" only if message 3 did not reach q after q was
        // unregistered. Logging message 4 to a fresh queue and waiting for it gives message 3,
        // logged earlier, its turn first.
        JVPServiceQueue q2 = DBA.logService.register();
        JVP.log.log(text + " 4");
        // Uses endsWith because a queued message can carry more than the logged text; any earlier
        // messages are skipped.
        while (!((String)q2.getNext()).endsWith(text + " 4"))
            ;
        DBA.logService.unregister(q2);
        q.addToQueue("end");
        return got + "|" + q.getNext();
    }

    /**
     * Traces the bytes of text with a queue registered to the trace service; returns what it got.
     */
    public static String traceQueue(String text)
    {
        JVPServiceQueue q = DBA.traceService.register();
        JVP.traceable.tracePrint("jvptest", 1, text.getBytes());
        String got = (String)q.getNext();
        DBA.traceService.unregister(q);
        return got.trim();
    }

    /**
     * Prints text, a null string and null objects to the trace stream; returns text.
     */
    public static String traceNull(String text)
    {
        PrintWriter w = ((TraceableImpl)JVP.traceable).traceFile();
        w.print(text);
        w.print((String)null);
        w.print((Object)null);
        // PrintWriter prints a null String or Object as "null", so the trace receives text, then
        // "nullnull", then a line "null".
        w.println((Object)null);
        return text;
    }

    /**
     * Sends cmd to this VP's monitor; returns the count byte and the strings of the reply.
     */
    public static String askMonitor(int cmd) throws Exception
    {
        Socket s = new Socket(InetAddress.getByName(null), JVP.properties.getJVPControlPort());
        s.getOutputStream().write(cmd);
        InputStream in = s.getInputStream();
        int n = in.read();
        StringBuilder b = new StringBuilder(Integer.toString(n));
        // The reply is a count byte n, then n strings, each as a length byte followed by its
        // bytes. For example 2, 3, "abc", 1, "x" gives "2|abc|x". For command 3 only the count is
        // read.
        for (int i = 0; i < n && cmd != 3; i++)
            b.append('|').append(new String(in.readNBytes(in.read())));
        s.close();
        return b.toString();
    }
}
