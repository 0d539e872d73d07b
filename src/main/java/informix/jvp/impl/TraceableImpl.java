package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.JVPService;
import informix.jvp.Traceable;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

// -------------------------------------------------------------------------
/**
 * Provides zoned tracing functionality.
 *
 * Allows tracing via statements like: <p>
 * tracePrint(MY_ZONE, level, "a message");
 *
 * Trace statements will only written if MY_ZONE is set to an appropriate
 * level (anything equal to or greater than the given level).<p>
 *
 * @see Traceable
 */

public class TraceableImpl implements Traceable
{
    /**
     * The zone table and the verbose flag are static, so every instance shares them. Only the
     * trace stream belongs to each instance.
     */
    private static Hashtable zoneTable = null;
    private transient PrintWriter traceStream;
    private static JVPService traceService = null;
    private static boolean verbose = true;

    // ---------------------------------------------------------------------
    /**
     * Default constructor: uses the JVP.log PrintWriter as the trace stream.
     */
    public TraceableImpl()
    {
      traceStream = JVP.log.outStream();
    }
   
    public TraceableImpl(PrintWriter traceStream)
    {
      this.traceStream = traceStream;
    }

    public void resetTraceStream(PrintWriter traceStream)
    {
      this.traceStream = traceStream;
    }
 
    // ---------------------------------------------------------------------
    /**
     * Initializes the zone table from a trace settings property of the form
     * <code>zone=level,zone=level</code>.<p>
     *
     * Entries with a missing, unparsable or negative level are logged and
     * skipped.
     *
     */
    public static void zoneTabInit(String setProperty)
    {
        String curZone = "";
        String levelStr = "";

        if (setProperty == null) {
           JVP.log.log("TraceableImpl: trace settings property is null");
           return;
        }
        // Each call replaces the table, discarding levels set earlier by traceSet.
        zoneTable = new Hashtable(128);
        // Both '=' and ',' split, so tokens alternate zone and level; "a=1,b=2" gives a->1, b->2.
        // Levels are trimmed but zone names are not, so "a=1, b=2" stores " b".
        StringTokenizer tok = new StringTokenizer(setProperty, "=,");

        while (tok.hasMoreTokens()) {
           Integer level = null;
           curZone = tok.nextToken();
           
           try {
             // A zone with no level after it throws here. Only the last token can lack one, so the
             // loop then ends.
             levelStr = tok.nextToken().trim();

             try {
               level = Integer.valueOf(levelStr);
             } catch (NumberFormatException nfe2) {
               // An unparsable level becomes -1 so the negative-level check below rejects it.
               level = new Integer(-1);
             }

             if (level.intValue() < 0) {
               JVP.log.log("TraceableImpl: Poorly formatted trace zone settings:"
                            + curZone + " = " + levelStr);
               continue;
             }
             zoneTable.put(curZone, level);
           } catch (NoSuchElementException nse) {
              JVP.log.log("TraceableImpl: Poorly formatted trace zone settings:"
                            + setProperty);
           }
        }
    }

    public void setVerbose( String setVerbose ) 
    {
       if ( setVerbose == null )
             return;
       // A non-numeric value throws NumberFormatException to the caller. The cast below needs a
       // TraceStreamImpl trace stream, or it throws ClassCastException.
       int level = Integer.valueOf( setVerbose );
       if (level <= 0)
       {
             verbose = false;
       }
       else
       {
        verbose = true;
       }
       ((TraceStreamImpl)traceStream).setVerbose( verbose );
       JVP.log.setVerbose( verbose );
    }

    public void setTimeStampFormat(String setTS_format)
    {
       JVP.log.setTimeStampFormat(setTS_format);
    }

    public String flagToZone(int flag)
    {
       // Every flag maps to this one zone, so all int-flag overloads act on "JVP.JavaAPI".
       return "JVP.JavaAPI";
    }

    public String stripZone(String zone)
    {
       int ind;
       String superZone;
       // "a.b.c" gives "a.b"; "a" gives null, which ends the parent search.
       ind = zone.lastIndexOf('.');
       if (ind < 0)
         superZone = null;
       else
         superZone = zone.substring(0,ind);
       return superZone;
    }

    public void tracePrint(int flag, int traceLevel, String traceMessage)
    {
      String zone = flagToZone(flag);
      tracePrint(zone, traceLevel, traceMessage);
    }
 
    public void tracePrint(int flag, int traceLevel, byte[] ba)
    {
      String zone = flagToZone(flag);
      tracePrint(zone, traceLevel, ba);
    }

    public int traceLevel(int flag)
    {
     String zone = flagToZone(flag);
	 return(traceLevel(zone));
    }

   public boolean traceSet(int flag, int level)
    {
      String zone = flagToZone(flag);
	  traceSet(zone,level);
      // Always returns true.
      return true;
    }

   public void traceFile(PrintWriter stream)
    {
      traceStream=stream;
    }

   public PrintWriter traceFile()
    {
     return traceStream;
    }

    // ---------------------------------------------------------------------
    /**
     * Returns an integer representing the trace level for the given zone.
     *
     * @param zone the zone that we want the trace level for.
     * @returns the trace level for the given zone - if not set, returns -1;
     * if the zone table is uninitialized, returns 0
     *
     */
    public int traceLevel(String zone)
    {
        // Before any init or traceSet, every zone reads as 0, which tracePrint treats as off.
        if (zoneTable == null)
           return 0;

        Integer level = (Integer) zoneTable.get(zone);
        // Walks up parent zones until one has an entry. For "JVP.JavaAPI.x" with only "JVP" set,
        // JVP's level is returned.
        while (level == null)
        {
           zone = stripZone(zone);
           if (zone == null) break;
           level = (Integer) zoneTable.get(zone);
        }
	// if level == null, then sought zone was not found for any parent zone
	// so -1
	//
        return (level==null)?-1:level.intValue();
    }
    // ---------------------------------------------------------------------
    /**
     * Sets the trace level for the given zone.
     *
     * @param zone the zone that we want to set the trace level for.
     * @param traceLev the level for that zone, as an integer - if a value of 0
     * is supplied, the zone resets to the no-tracing state
     *
     */
    public void traceSet(String zone, int traceLev)
    {
        if (zoneTable == null) {
          zoneTable = new Hashtable(128);
        }
        // Storing 0 switches the zone off but keeps an entry, so traceLevel stops there and never
        // reaches a parent's level.
        Integer level = new Integer(traceLev);
        zoneTable.put(zone, level);
    }

    // ---------------------------------------------------------------------
    /**
     * Prints the given message to the given trace stream iff the zone is set
     * to a level equal to or above the given traceLevel integer.
     *
     * @param zone the zone to be traced
     * @param traceLevel the level at this trace statement at which the current
     * message is displayed
     * @param traceMessage the message to be displayed
     *
     * @see #traceSet
     */
    public  void tracePrint(String zone,int traceLevel,String traceMessage) {
	// Any failure, including a null trace stream, is printed as a stack trace rather than thrown.
	try {
	    int traceLev = traceLevel(zone);
	    // Level 0 is off whatever traceLevel is. With the zone at 3, messages at levels up to 3
	    // print. An unset zone (-1) prints only messages at -1 or lower.
	    if ( traceLev != 0 && traceLev >= traceLevel)
		if (verbose == true)
			traceStream.println("Trace: " + zone + ": " + traceMessage); 
                else
			traceStream.println(traceMessage); 
	} catch (Throwable th) {
	    th.printStackTrace();
	}
    }
  
    // ---------------------------------------------------------------------
    /**
     * Queues a trace entry for the given byte array with the trace service
     * iff the zone is set to a level equal to or above the given traceLevel
     * integer.
     *
     * @param zone the zone to be traced
     * @param traceLevel the level at this trace statement at which the current
     * message is displayed
     * @param ba the messages to be displayed
     *
     */
    public  void tracePrint(String zone, int traceLevel, byte[] ba) 
    {
        int traceLev = traceLevel(zone);
        if ( traceLev != 0 && traceLev >= traceLevel)
        {
           String dump = dumpByteArray(ba, 'H');
           // Without setService nothing is queued.
           if (traceService != null) {
             traceService.addToQueue("Trace: " + zone + ": " + dump);
           }
         }
    }

    public void setService(JVPService service)
    {
      traceService = service;
    }
    // ---------------------------------------------------------------------
    /**
     * Returns a String containing the contents of the zone table.
     *
     * @returns the string representation of the zone table
     */
    public String toString()
    {
        if (zoneTable == null) {
           return "zone table uninitialized";
        }
        return zoneTable.toString();
    }

      // Writes the bytes to the trace stream, bytesDisplayed a line: in hex for format 'H', else
      // in hex and ASCII. Returns the lines written.
      private String dumpByteArray(byte[] byteData, char format) 
   
      {
            int               j = 0;
            boolean           hexOnly = (format == 'H');

            StringBuffer      strAscii = null;
            StringBuffer      strHex = null;
            int               bytesDisplayed = 22; 
            StringBuffer      dump = new StringBuffer();

            for (j = 0; j < byteData.length; j += bytesDisplayed) {
                strHex = new StringBuffer();
                strAscii = new StringBuffer();
                for (int k = j; k < j + bytesDisplayed && k < byteData.length; k++) {
                    strHex.append(Character.forDigit((byteData[k] >> 4) & 0xf, 16))
                          .append(Character.forDigit(byteData[k] & 0xf, 16)).append(' ');
                    strAscii.append((byteData[k] >= 32 && byteData[k] < 127) ? (char)byteData[k] : '.');
                }
                String line = hexOnly ? strHex.toString().trim() : strHex + " " + strAscii;
                traceStream.println(line);
                dump.append(line).append('\n');
            }
            return dump.toString();
      }

}
