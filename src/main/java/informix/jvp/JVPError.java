/*
 * Builds JVP error records and reports them, along with panics and unexpected exceptions, through
 * JVP.log, falling back to System.err while no log is set. panic and errorExit end the JVM through
 * JVP.exit, so they do not return to their caller.
 */
package informix.jvp;

/**
 * JVP errors: each has a class, a severity and a text, and is reported in the JVP log.
 */
public class JVPError
{
    private int errClass;
    private int severity;
    private String text;

    public JVPError(int errClass, int severity, String text)
    {
        this.errClass = errClass;
        this.severity = severity;
        this.text = text;
    }

    /**
     * Writes the error to the log, with the stack of the caller when trace is set.
     */
    public void log(boolean trace)
    {
        // For example, errClass 3, severity 2 and the text "no memory" give the line "JVP error
        // 3.2: no memory".
        report("JVP error " + errClass + "." + severity + ": " + text);
        // The Throwable is created here, so its stack trace starts in log and shows who called it;
        // nothing is thrown.
        if (trace)
            report(new Throwable("error location"));
    }

    /**
     * A failure the JVP cannot go on from: reported, then the JVM ends.
     */
    public static void panic(Throwable thr)
    {
        report("JVP panic: " + thr);
        report(thr);
        JVP.exit(1);
    }

    public static void errorExit(int status, String text)
    {
        // Writes only to System.err, not to the log, and then ends with the given status.
        System.err.println("JVP exits (" + status + "): " + text);
        JVP.exit(status);
    }

    /**
     * Reports an exception the code did not expect; trace adds its stack.
     */
    public static void unexpectedException(boolean trace, Throwable thr)
    {
        report("Unexpected exception: " + thr);
        if (trace)
            report(thr);
    }

    // Before init has opened the log, messages go to System.err.
    private static void report(String mess)
    {
        if (JVP.log != null)
            JVP.log.log(mess);
        else
            System.err.println(mess);
    }

    private static void report(Throwable thr)
    {
        if (JVP.log != null)
            JVP.log.log(thr);
        else
            thr.printStackTrace();
    }
}
