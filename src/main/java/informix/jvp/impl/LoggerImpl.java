package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.JVPError;
import informix.jvp.JVPService;
import informix.jvp.Logger;
import informix.jvp.dbapplet.DBAThread;
import informix.jvp.dbapplet.impl.DBALogImpl;
import informix.jvp.dbapplet.impl.UDRDBAContextImpl;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of trace and status messages.  Traces are used primarily
 * for debugging, where all messages are outputted.  Status messages
 * are used for higher-level information, such as connection messages and errors.
 */

public class LoggerImpl implements Logger {

    /**
     * All state is static, so every LoggerImpl instance shares one stream, formatter and service.
     * The most recent constructor or setter wins.
     */
    private static PrintWriter logStream = null;
    private static JVPService logService = null;
    private static boolean verbose = true;
    private static SimpleDateFormat formatter = null;

    private final static String DEFAULT_FMT = "yyyy/MM/dd HH:mm:ss.SSS";
    private String ts_format;

    public LoggerImpl(PrintStream logStream)
    {
      // A null stream ends the process with code 2 instead of logging nowhere.
      if ( logStream == null )

        JVP.exit( 2 );

      this.logStream = new PrintWriter( logStream );
      formatter = new SimpleDateFormat(DEFAULT_FMT);

    }
    public void setVerbose(boolean verby)
    {
        verbose = verby;
    }

    public void setTimeStampFormat(String format) {
        ts_format = format;
        // A null or empty format switches timestamps off entirely. An invalid pattern is reported
        // and falls back to DEFAULT_FMT.
        if ((format == null) || (format.length() == 0)) {
           formatter = null;
        }
        else {
           try {
             formatter = new SimpleDateFormat(format);
           }
           catch (Exception e) {
             logStream.println( "Bad timestamp format " + format);
             ts_format = DEFAULT_FMT;
             formatter = new SimpleDateFormat(DEFAULT_FMT);
           }
        }
    }

	/**
	 * Compose a message to be printed in the log.  The composed
	 * message consists of the current date, current time, JVP#(vpid),
	 * and the string mess.
	 * @param mess the message to print
	 */
    public synchronized void log(String  mess) {
        String message = null;
        String tid = "";
        // The thread prefix is added only in verbose mode, and only on DBAThread threads.
        if ( verbose )
        {
          Thread tthread = Thread.currentThread();
          if ( tthread instanceof DBAThread )
           {
             tid =  "T#"+((DBAThread)tthread).getThreadUID()+" ";
           }
        }
	Date currentTime = new Date();
        String dateStr = null;
        try {
          if (formatter != null) dateStr = formatter.format(currentTime);
        }
        catch (Exception e) {
           logStream.println( "Bad timestamp format " + ts_format);
           setTimeStampFormat(DEFAULT_FMT);
           dateStr = formatter.format(currentTime);
        }

        // With timestamps off, a message looks like "T#12 JVP#3: text". Otherwise the date string
        // sits between the thread id and "JVP#".
        if (dateStr != null)
           message = tid + dateStr +" JVP#"+ UDRDBAContextImpl.vpid +": "+mess;
        else
           message = tid + "JVP#"+ UDRDBAContextImpl.vpid +": "+mess;

	logStream.println(message);

	// PrintWriter.checkError flushes before it tests, so each message is pushed to the stream
	// here. A write failure ends the process with code 6.
	if ( logStream.checkError() )
            JVPError.errorExit( 6, "I/O Error on log file" );

	/*
	 * log file has been grown, so lets check the file size
	 */

      if (JVP.dbaLog != null)
	((DBALogImpl)JVP.dbaLog).checkLog() ;

	// The service, when set, receives the fully composed line, prefixes included.
	if ( logService == null )
	{
	   return;
	}

	logService.addToQueue( message );
    }
    //
    // Set the JVPService to be used for logging
    //
    public void setService(JVPService logS)
    {
        logService = logS;
    }

	/**
	 * log() method that print stack trace of a Throwable object,
	 * rather than formatting it like the other methods of
	 * this class.  Does not call the JVPService.addToQueue()
	 * for these messages.
	 * @param thr the Throwable to print stack trace from
	 */

    public void log(Throwable thr)
    {
	// This overload is not synchronized. It adds no prefix, skips the error check and the size
	// check, and is never forwarded to the service.
	thr.printStackTrace( logStream );
    }

	/**
	 * Log methods that simply add "Status" or "Trace" to the
	 * message, then prints it according to the current logging policy.
	 * @param mess the message to print
	 */

    public synchronized void logStatus(String  mess) {
	// log is synchronized on the same object, so this reentrant call cannot be interleaved with
	// another thread's message.
	log( "Status: "+mess );
    }

    public synchronized void logTrace(String  mess) {
	log( "Trace: "+mess );
    }

    public PrintWriter outStream() { return(logStream); }


}
