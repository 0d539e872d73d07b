package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.TimeStamp;
import informix.jvp.TraceStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

// -------------------------------------------------------------------------
/**
 * A trace stream to be used with JVP zoned tracing.
 *
 */

public class TraceStreamImpl extends PrintWriter implements TraceStream
{
	private boolean  newline      = true;
	private PrintWriter  stream   = null;
	private boolean  verbose      = true;
	private String   ts_format    = null;

    // ---------------------------------------------------------------------
    /**
     * Create a trace stream that writes to the given PrintWriter.
     * 
     */
	public TraceStreamImpl(PrintWriter stream) {
		// The same writer is both the superclass target and the stream emit writes to, so
		// inherited and overridden methods reach one destination.
		super(stream);
		this.stream = stream;
	}
    // ---------------------------------------------------------------------
    /**
     * Open the file named by the JVP.trace.file property as the trace stream,
     * falling back to the JVP.log PrintWriter if it is unset or cannot be
     * opened.
     * 
     */
	public TraceStreamImpl()
	{
		// The superclass always writes to the log output stream. The overrides here route output
		// through emit to whichever stream is chosen below.
		super( JVP.log.outStream() );
		String filename = JVP.properties.getProperty( "JVP.trace.file" );
		if ( filename != null ) {
			try {
				FileOutputStream fstream = new FileOutputStream(filename);
				this.stream = new PrintWriter(fstream);
			} catch (IOException i) {
				;
			} catch (SecurityException s) {
				;
			} finally {
				// Runs after either failure. The stream is still null only if the file could not
				// be opened, and the log output stream then takes over, so emit always has a
				// target.
				if (this.stream == null) {
					JVP.log.log(
					"TraceStreamImpl: could not access "+ filename +
					" using System.err for trace stream");
					this.stream = JVP.log.outStream();
				}
			}
		} else {
			this.stream = JVP.log.outStream();
		}
	}

    // ---------------------------------------------------------------------
    /**
     * Set the verbose flag and log the new setting.
     * 
     */
	public void setVerbose( boolean v)
	{
		verbose = v;
		JVP.log.log("TraceStreamImpl: set verbose to " + verbose);
	}

    // ---------------------------------------------------------------------
    /**
     * Print an integer to the trace stream.
     */
	public void write( int b )
	{
		// Prints the decimal value, not the character; write(65) prints "65".
		emit( Integer.toString( b ) );
	}

    // ---------------------------------------------------------------------
    /**
     * Set the error state for the trace stream on error.
     */
	public void setError()
	{
		super.setError();
	}

    // ---------------------------------------------------------------------
    /**
     * Print a byte array to the trace stream.
     */
	public void write( byte [] buf, int off, int len )
	{
		// The bytes are decoded with the platform default charset.
		emit( new String(buf, off, len) );
	}

    // ---------------------------------------------------------------------
    /**
     * Print a boolean to the trace stream.
     */
	public void print ( boolean b ) 
	{
		emit( String.valueOf( b ) );
	}

    // ---------------------------------------------------------------------
    /**
     * Print a character to the trace stream.
     */
	public void print ( char c ) 
	{
		emit( String.valueOf( c ) );
	}

    // ---------------------------------------------------------------------
    /**
     * Print an integer to the trace stream.
     */
	public void print ( int i ) 
	{
		emit( Integer.toString( i ) );
	}

    // ---------------------------------------------------------------------
    /**
     * Print a long to the trace stream.
     */
	public void print ( long l ) 
	{
		emit( Long.toString( l ) );
	}

    // ---------------------------------------------------------------------
    /**
     * Print a float to the trace stream.
     */
	public void print ( float f ) 
	{
		emit( Float.toString( f ) );
	}

    // ---------------------------------------------------------------------
    /**
     * Print a double to the trace stream.
     */
	public void print ( double d ) 
	{
		emit( Double.toString( d ) );
	}

    // ---------------------------------------------------------------------
    /**
     * Print an array of chars to the trace stream.
     */
	public void print ( char [] s ) 
	{
		emit( String.valueOf( s ) );
	}

    // ---------------------------------------------------------------------
    /**
     * Print a string to the trace stream.
     */
	public void print ( String s ) 
	{
		emit( String.valueOf( s ) );
	}

    // ---------------------------------------------------------------------
    /**
     * Print an object to the trace stream.
     */
	public void print ( Object obj )
	{
		emit( String.valueOf( obj ) );
	}

    // ---------------------------------------------------------------------
    /**
     * Print a boolean to the trace stream and end the line with a newline
     * character.
     */
	public void println ( boolean b )
	{
		emit( String.valueOf( b ) + '\n' );
	}
    // ---------------------------------------------------------------------
    /**
     * Print a character to the trace stream and end the line with a newline
     * character.
     */
	public void println ( char c )
	{
		// The String literal keeps this a concatenation; c + '\n' would add the two char codes as
		// an int.
		emit( c + "\n" );
	}

    // ---------------------------------------------------------------------
    /**
     * Print an integer to the trace stream and end the line with a newline
     * character.
     */
	public void println ( int i )
	{
		emit( Integer.toString( i ) + '\n' );
	}
    // ---------------------------------------------------------------------
    /**
     * Print a long to the trace stream and end the line with a newline
     * character.
     */
	public void println ( long l )
	{
		emit( Long.toString( l ) + '\n' );
	}
    // ---------------------------------------------------------------------
    /**
     * Print a float to the trace stream and end the line with a newline
     * character.
     */

	public void println ( float f )
	{
		emit( Float.toString( f ) + '\n' );
	}
    // ---------------------------------------------------------------------
    /**
     * Print a double to the trace stream and end the line with a newline
     * character.
     */
	public void println ( double d )
	{
		emit( Double.toString( d ) + '\n' );
	}

    // ---------------------------------------------------------------------
    /**
     * Print an array of character to the trace stream and end the line with 
     * a newline character.
     */
	public void println ( char[] s )
	{
		emit( String.valueOf( s ) + '\n' );
	}

    // ---------------------------------------------------------------------
    /**
     * Print a string to the trace stream and end the line with a newline
     * character.
     */
	public void println ( String s )
	{
		emit ( s + '\n' );
	}

    // ---------------------------------------------------------------------
    /**
     * Print an object to the trace stream and end the line with a newline
     * character.
     */
	public void println ( Object obj )
	{
		emit ( String.valueOf( obj ) + '\n' );
	}

    // ---------------------------------------------------------------------
    /**
     * This method is used by all methods to print the message.  It provides
     * <UL>
     * <LI> 
     * a thread synchronized methods for the trace stream
     * <LI> 
     * a time stamp prefix at the start of each line written to a trace file
     * <LI> 
     * if the trace stream is the JVP.log.outStream stream, the message is
     * written using the JVP.log.log method
     * </UL>
     */
	private synchronized void emit(String message)
	{
	   // Null and empty messages are dropped, which also keeps the last-character checks below in
	   // range.
	   if ( message != null && message.length() > 0 )
	   {
		// Output for the log's own stream goes through JVP.log.log with one trailing newline
		// removed; "x\n" is logged as "x".
		if (stream == JVP.log.outStream() ) {
		if (message.charAt(message.length()-1) == '\n')
			JVP.log.log(message.substring(0,message.length()-1));
		else
			JVP.log.log(message);
			newline = true;
		} else {
		// Only text that starts a line gets the time stamp. A message following one without a
		// trailing newline is written bare.
		stream.print((newline)? (TimeStamp.now()+": "+message): message);
		if (stream.checkError())
			JVP.log.log("TraceStreamImpl:I/O Error on trace stream");
		}
		// Records whether this message ended a line, which decides the prefix of the next message.
		newline = (message.charAt(message.length()-1)=='\n');
	   }
	}
}
