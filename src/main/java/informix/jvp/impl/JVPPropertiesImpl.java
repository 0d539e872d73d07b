package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.JVPError;
import informix.jvp.JVPProperties;
import informix.jvp.dbapplet.impl.UDRDBAContextImpl;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Properties;

/**
 * JVPProperties is the <i> properties bundle </i>. All of the properties
 * are loaded from the 3 levels
 *
 <PRE>
     1. Java properties [ as read by System.getProperties() ]
     2. JVP "environment" properties file ( .jvpprops )
     3. JVP default properties ( in loadDefaults() )
 </PRE>
  */

public class JVPPropertiesImpl extends Properties implements
    JVPProperties
{
    private String propertyFile;
    private boolean enable_type_cache = true;
    private boolean got_enable_type_cache = false;

    /**
     * Create a properties from the defaults.
     */

    public JVPPropertiesImpl()
    {
              // These go through Properties.load, so ':' works as the key/value separator just as
              // '=' does. Later file or System values win over these.
              loadDefaults(
                  "JVP.properties.sourcefile:.jvpprops\n" +
                  "JVP.name:anonymous\n" +
                  "JVP.libs.native:lib/jvpnatives.so\n" +
                  "JVP.setuid.id:root\n" +
                  "JVP.RemoteAccess:false\n" +
                  "JVP.RemotePortNo:3333\n" +
                  "JVP.remote.logging.on:false\n" +
                  "JVP.dbapplet.interface.class:informix.dbapplet.DBApplet\n"+
                  "JVP.version.build:BETA version / development 0.2\n"+
                  "JVP.date.build:1998/1/21\n"
                  );

    }
    /**
     * loadDefaults uses standard Properties method load() to initialize the
     * default contents of the property list.
     * @param defaultVals List of the property key:value pairs
     */
    private void loadDefaults(String defaultVals)
    {
        try
        {
            // Properties.load(InputStream) reads ISO 8859-1. The default text is plain ASCII, so
            // the platform charset used by getBytes gives the same bytes.
            byte [] defaults = defaultVals.getBytes();

            load(new ByteArrayInputStream(defaults));

        }
        catch ( Throwable thr )
        {
            // Any failure to load the built-in defaults is fatal.
            JVPError.panic( thr );
        }
    }
    /**
     * loadFromFile uses property file to initiate the property list values.
     * @param fileName Name of the file that holds property list values.
     */
    public void loadFromFile( String fileName ) throws SQLException
    {
        // File values are merged over the current table. Keys the file lacks keep their old
        // values.
        try ( FileInputStream in = new FileInputStream( fileName ) )
        {
            load( in );
        }
        catch ( IOException ioexc )
        {
            // A missing or unreadable file is not reported. Clearing the name stops getProperty
            // from trying to reload it.
            propertyFile = null;
            return;
        }

        propertyFile = fileName;
        return;
    }
    /**
     * loads the properties and tries to read them from the Java property, JVP property list of file in that order.
     * @param key Name of the property for which value is desired.
     */
    public String getProperty(String key)
    {
        // Lookup order is: System property first. If there is none, the property file is reread
        // and then the table is consulted. Because of the reread, a file value overwrites any
        // setProperty value with the same key on every lookup.
        String value;

        // use key to grab value from System, if it's there
        value = System.getProperty(key);

        if ( value == null )
        {
            // re-load properties from file
            try
            {
                // The file is reopened on every lookup that misses System properties. A read
                // failure is ignored, and the table keeps whatever it already had.
                if ( propertyFile != null )
                    try ( FileInputStream in = new FileInputStream( propertyFile ) )
                    {
                        load( in );
                    }
            }
            catch ( IOException ioexc )
            {
            }

            value = super.getProperty(key);
        }
        return value;

    }

/**
 * default implementtion of getProperty().
 */
    public String getProperty(String key,String defaultValue)
    {
        String value;

        // use key to grab value from System, if it's there
        value = System.getProperty(key);

        if ( value == null )
        {
            // re-load properties from file
            try
            {
                if ( propertyFile != null )
                    try ( FileInputStream in = new FileInputStream( propertyFile ) )
                    {
                        load( in );
                    }
            }
            catch ( IOException ioexc )
            {
            }

            // Properties.getProperty(key, default) dispatches to the overridden one-argument
            // getProperty. That means System is consulted and the file reread a second time before
            // the default applies.
            value = super.getProperty(key,defaultValue);
        }

        // This repeats the default for the case where the lookup yields null.
        if ( value == null )
            return defaultValue ;
        else
            return value;

    }


/**
 * Default implementation of getInteger()
 */
    public int getInteger( String key, int defaultVal)
    {
        // A null key is traced at level 4 and falls back to the default instead of throwing.
        if ( key == null ) {
            JVP.traceable.tracePrint("JVP.Properties",4,
                "Null key value");
            return defaultVal;
        }

        // check for system and JVP properties ( getProperty() method )
        String value = getProperty( key );

        // parse the value -- is there one?
        if ( value != null )
         {
            // "0x1F" or "0X1F" parses as 31, and "42" as 42. A sign before the prefix ("-0x10"), a
            // value outside int range ("0xFFFFFFFF") or any other junk quietly yields defaultVal.
            try
            {
                //  check for hexadecimal input (prepended by "0x" or "0X")
                if ( value.startsWith( "0x" ) ||
                     value.startsWith( "0X" ) )
                    return  Integer.parseInt(value.substring(2), 16);
                else
                    return  Integer.parseInt(value);
            }
            catch ( NumberFormatException nfexc )
            {
            }
        }
        return defaultVal;

    }

/**
 * Default implementation of getSwitch()
 */
    // has a binary value: on or off
    public boolean getSwitch(String key)
    {

        // check for system and JVP properties
        String value = getProperty( key );

        // Only "on" or "true", in any case, count as set. "yes", "1" or a missing key all give
        // false.
        if ( value != null )
            if ( value.equalsIgnoreCase( "on" ) ||
                 value.equalsIgnoreCase( "true" ) )
                            return true;

        return false;

    }
/**
 * Default implementation of setProperty()
 */
    public Object setProperty(String key,String value)
    {
        // Returns the previous value, or null if there was none. A null value makes Hashtable throw.
        Object old = this.remove(key);
        this.put(key,value);
        return old;
    }

/**
 * getAbsolutePath() will generate an absolute path for "name".
 * - name can be either:
 *   absolute path (e.g.: /vobs/tristarm/...)
 *   relative path (e.g.: lib/libjvpnatives.so)
 *
 * - for absolute paths, user is responsible for inserting the correct path
 * - for relative paths, user can insert the relative path to append the
 *  JVP.home.dir path (with getProperty())
 *
 * @param name pathname of the directory or file for which the absolute path
 * is desired
 */

    public String getAbsolutePath( String name )
    {
        String path = null;

        // The name must be at least two characters long unless it starts with '/'. A second
        // character of ':' marks a drive-letter path such as "C:x" as absolute.
        if (( name.charAt( 0 ) == '/' ) ||
            ( name.charAt( 1 ) == ':' ))
        {
            // UNIX or Windows absolute path is being used
            path = name;
        }
        else
        {
            // use JVP.home.dir from getProperty()
            if (( path = getProperty( "JVP.home.dir" ) ) != null )
                // relative paths are used in properties, so use JVP.home.dir
                path += name;
            else
                // the following is only for development
                path = "/vobs/tristarm/jvp/" + name;
        }

        // JVP.home.dir is concatenated with no separator added, so it must end with one. For
        // example, "/opt/jvp/" + "lib/x.so" gives "/opt/jvp/lib/x.so".
        return path;
    }

 /**
 * Default implementation of list()
  */
    public void list(PrintWriter out)
    {
        // should list *all* properties -- including those from System
        System.getProperties().list(out);
        // System properties are printed before this table, so a key defined in both appears twice.
        super.list(out);
    }

    public int getJVPControlPort()
    {
        try
         {
            String pnum = getProperty("JVP.monitor.port");
            if ( pnum == null ) return 0;
            // Each VP gets its own port offset by vpid: a base of 5000 with vpid 2 gives 5002.
            // Only decimal is accepted here, unlike getInteger. A missing or non-numeric value
            // gives 0.
            int res =  new Integer(pnum).intValue();
            return res + UDRDBAContextImpl.vpid;
        }
        catch ( Throwable tb )
        {
            return 0 ;
        }
    }

    public int getSplitLog()
    {
        try
        {
            String num = getProperty("JVP.splitLog");
            if ( num == null ) return 0;
            // A missing key gives 0 silently. A non-numeric value also gives 0, but after printing
            // a message and the stack trace.
            int res =  new Integer(num).intValue();
            return res ;
        }
        catch ( Throwable tb )
        {
          System.out.println("Cannot obtain splitLog size");
          tb.printStackTrace();
          return 0 ;
        }
    }


   public boolean getEnableTypeCache() {
       // The value is read once and cached, so later changes to the property have no effect.
       // Unlike getSwitch, this defaults to true when the key is absent. Any value other than
       // on/true disables the cache.
       if (!got_enable_type_cache) {
           String enableString = getProperty("JVP.enable_type_cache");
           got_enable_type_cache = true;
           if (enableString != null) {
               if (enableString.equalsIgnoreCase("on") ||
		   enableString.equalsIgnoreCase("true"))
                   enable_type_cache = true;
               else
                   enable_type_cache = false;
           }
           else {
               enable_type_cache = true;
           }
       }
       return enable_type_cache;
   }

}
