/*
 * Loads Java classes for server-side routines from jars whose bytes are stored in database tables,
 * and maps SQL user-defined type names to Java class names. loadClass handles "jar:class" names
 * first; for plain names it tries the system loader, the per-loader cache, the loader's own jar,
 * the jar path declared for that jar, and finally the class name recorded for a UDT. Class bytes
 * come from a temporary copy of the jar, which getClassFromJar writes from the retained_jars table
 * when no file exists yet. Static hashtables shared by all loaders cache UDT external names and
 * lengths under lowercased type names, and they are emptied when the server's clean flag is
 * raised. Database lookups use the caller's secondary connection, the UDR environment's
 * connection, or a direct connection they open and close themselves, and they mark their queries
 * as internal on the protocol while running.
 */
package informix.jvp.dbapplet.impl;

import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxDirectConnection;
import com.informix.jdbc.IfxDirectProtocol;
import com.informix.jdbc.IfxProtocol;
import com.informix.jdbc.IfxResultSet;
import com.informix.udr.UDREnv;

import informix.jvp.JVP;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class JVPClassLoader extends ClassLoader  {

    /**
     * Raw path string read from alter_java_paths for jarName; null until first read, and read
     * again whenever the new-path flag is set on non-Windows platforms.
     */
    String jarPath = null;
    /**
     * Classes this loader has defined, keyed by class name without a jar prefix; only the String
     * constructor creates it, and the lookups in loadClass check it for null.
     */
    private Hashtable cache;

    /**
     * Jar whose classes this loader defines; the string "NULL" set by the boolean constructor
     * makes loadClassWorkHorse skip its own jar and go straight to the jar path, while a null
     * value makes it give up at once.
     */
    private String jarName = null;

    /**
     * Static and shared by every loader: lowercased UDT SQL name to external Java class name,
     * created lazily by the first cache call that finds a row.
     */
    private static Hashtable    udtExtNames = null;
    /**
     * When true and the type cache property is enabled, cacheAllUdtExtNames answers from the
     * cache; getUDTExternalName clears it when the clean flag is raised.
     */
    private static boolean 	haveAllTypes = false;
    /**
     * Uses the same keys as udtExtNames and holds the type's maxlen, or -1 when sysxtdtypes has no
     * row for the name.
     */
    private static Hashtable    udtLengths = null;

    private boolean isSolanoLoader = false;

    /**
     * While set through setSolanoConn, lookups query through this connection's secondary
     * connection instead of borrowing or opening one.
     */
    private Connection callerConn;

    /**
     * Chooses the failure mode of loadClassWorkHorse: UDTCLASS throws ClassNotFoundException when
     * nothing is found, OTHERCLASS returns null so loadClass can go on to the UDT name lookup.
     */
    private static final int UDTCLASS = 1;
    private static final int OTHERCLASS = 2;

    /**
     * The only constructor that creates the cache; the loader defines classes from the named jar.
     */
    protected JVPClassLoader( String name ) {

	this.jarName = name;
	cache = new Hashtable();
	this.callerConn = null;

    }

    /**
     * Leaves jarName and cache null, so loadClassWorkHorse returns null or throws without
     * searching any jar.
     */
    public JVPClassLoader() {
        this.callerConn = null;
    }

    public JVPClassLoader(boolean isSolano) {

	/* 
	   The JVPClassLoader has the classes in default classpath 
	   loaded by the SystemClassLoader but not the classes of  
	   the target jar. 
	*/
	this.isSolanoLoader = isSolano;
        this.callerConn = null;
	this.jarName = "NULL";

    }

    /**
     * The whole lookup holds the shared manager's monitor, so class loading is serialized across
     * all loaders that share that manager.
     */
    public Class loadClass(String name, boolean resolve)
	throws ClassNotFoundException {
		
         UDRDBAManagerImpl mgr = (UDRDBAManagerImpl)UDRDBAContextImpl.udrDBAManager;

	synchronized (mgr) {
	    
	    Class ClassObj = null;
	    String className = null;

	    // A colon separates jar and class, e.g. "db.user.myjar:com.x.Foo" gives jar
	    // "db.user.myjar" and class "com.x.Foo".
	    int pos = name.indexOf(":");

	    if(pos != -1 ) {

		// a class resolved by jarname:classname

		className = name.substring(pos+1);
 		// check local cache
		//
		try {
		    if(cache != null) {
			ClassObj = (Class) cache.get(className);
		    }
		} catch (ClassCastException cce) {
		    throw new ClassNotFoundException(cce.toString());
		} 

		if (ClassObj == null) {
		    
		    String jar = name.substring(0, pos);
		    
		    // Names for another jar are handed to the manager, and the class it loaded is returned
		    // without resolveClass even when resolve is true.
		    if(!jar.equals(jarName)) {
			// different jar, pass it on to shared classloader
			mgr.loadClassWorkhorse(name);
			return mgr.getLoadedClass(name);
		    }
		    
		    // Null here covers a missing jar, a missing entry and any read error alike, and each
		    // becomes the exception below.
		    ClassObj = getClassFromJar(className, callerConn);
		    if(ClassObj == null) {
			throw new ClassNotFoundException(
			    "Class " +
			    name +
			    " not found in jar " + 
			    jarName + 
			    ". Please verify the three part name " +
			    "(dbname.username.jarid) of the installed " +
			    "jar with the jar file name in your " +
			    "JAR_TEMP_PATH or /tmp directory.");
		    }
		}
	    }
	    else {
	        // Try to load the class in the system classloader
	        // if not found try user session defined jars
	        
	        try {
		    // Plain names try the system loader first, so classes on the default classpath take
		    // precedence over copies inside jars.
		    ClassObj = this.findSystemClass(name);
	        } catch(ClassNotFoundException cnfe) {
		    ClassObj = null;
	        }
	        
	        if(ClassObj != null) {
		    if (resolve) 
		        resolveClass(ClassObj);
	            return ClassObj;
	        }
	        
	        try {			
		    if(cache != null) {
			ClassObj = (Class) cache.get(name);
		    }
		} catch (ClassCastException cce) {
		    throw new ClassNotFoundException(cce.toString());
		} 

		if (ClassObj == null) {   // Try to load the class from user defined jars

		    // OTHERCLASS makes a miss return null rather than throw, leaving the UDT lookup below
		    // as the last step.
		    ClassObj = loadClassWorkHorse(name, OTHERCLASS);		   

		}
		
		if(ClassObj == null) {
		    // Last resort: the name is treated as a UDT SQL name, e.g. "point" mapped to
		    // "com.x.Point", and the system, cache and jar steps are repeated with the mapped
		    // name.
		    className = getUDTExternalName(name, callerConn, true);
		    
		    if(className == null) {
			throw new ClassNotFoundException(
			    "cannot load class " + name);
		    }

		    try {
			ClassObj = this.findSystemClass(className);
		    } catch(ClassNotFoundException cnf) {
			ClassObj = null;
		    }
		    
		    if(ClassObj != null) {
			if (resolve) 
			    resolveClass(ClassObj);
			return ClassObj;
		    }

		    if (cache != null) {
			ClassObj = (Class) cache.get(className);
		    }
			       
		    if (ClassObj == null) {   // Try to load the class from the class workhorse

			// UDTCLASS throws when nothing is found, so ClassObj is non-null past this point.
			ClassObj = loadClassWorkHorse(className, UDTCLASS);		   
		    }
		}
	    }
	    
	    // Reached for cache hits and for classes found in jars; the resolve flag is applied once
	    // here.
	    if (resolve) 
		resolveClass(ClassObj);
	    return ClassObj;		
	    
	}
    }
    
    /**
     * Searches this loader's own jar, then the jar path of that jar, and returns the class, null
     * or an exception according to classType.
     */
    private Class loadClassWorkHorse(String className, int classType)
	throws ClassNotFoundException {
	
	Class ClassObj = null;

	if(jarName == null) {
	    if(classType == UDTCLASS) {
		throw new ClassNotFoundException(
						 "cannot load class " + className);
	    } else {
		return null;
	    }
	}
	
	// "NULL" marks a loader without its own jar, so only the jar path is searched.
	if(!jarName.equals("NULL")) {
	    ClassObj = getClassFromJar(className, callerConn);
	}
	
	if(ClassObj == null){
	    // A matching jar-path entry names another installed jar; the manager loads "jar:class"
	    // from it and returns the class it holds.
	    String jar = getJarFromPath(className, callerConn);
	    if(jar != null) {
		UDRDBAManagerImpl mgr = (UDRDBAManagerImpl)UDRDBAContextImpl.udrDBAManager;
		className = jar + ":" + className;
		mgr.loadClassWorkhorse(className);
		return mgr.getLoadedClass(className);					  
	    } else if(classType == UDTCLASS) {
		throw new ClassNotFoundException(
						 "cannot load class " + className);
	    } else {
		return null;
	    }
	  }
	
	return ClassObj;
    }

    /**
     * Finds className in this loader's jar, copying the jar from the database into the temp path
     * first if needed, then defines the class and caches it.
     */
    private Class getClassFromJar(String className, Connection myConn) {

	IfxProtocol proto = null;
	// Check jar temp path first
	String fileName = JarHandler.getJarTmpPath() + jarName + ".jar";
	byte[] classBytes = null;
	boolean connClose = false;
	  
	File fileObj = new File(fileName);
	if(!fileObj.exists()) {
	    // write the jar data stored in the database to a temp jar file
	    Statement stmt = null;
        
	    try {
		// With no caller connection, a DBA thread whose UDR context has a JDBC connection borrows
		// it; otherwise a direct connection is opened, and connClose records that it must be
		// closed here.
		if (myConn == null) {
		    if (Thread.currentThread() instanceof DBAThreadImpl) {   // check to see if it is a user thread
			DBAThreadImpl currThread = (DBAThreadImpl)Thread.currentThread(); // must be a dba thread
			PerJavaUDRContext puc = currThread.getCurrentUDRContext();
			if (!(puc.noJdbcConn)) {
			    UDREnv env = currThread.getUDREnv();
			    myConn = env.getJdbcConn();
			}
			else {
			    myConn = openSolanoConn();  // get a connection
			    connClose = true; 
			}
		    }
		    else {
			myConn = openSolanoConn();  // get a connection
			connClose = true; 
		    }
		}
		else {
		    // query through the secondary connection of the caller's connection
		    myConn = ((IfxDirectConnection)myConn).getSecondConn();
		}

		// The protocol is marked internal only for the query; the mark is reset after it and also
		// in the catch block if the query fails.
		proto = (((IfxDirectConnection)(myConn)).getProto());
		((IfxDirectProtocol)proto).setInternalQuery();
		stmt = myConn.createStatement();
		    
		// Single quotes in the jar name are doubled so it stays one SQL string literal.
		ResultSet rs = stmt.executeQuery("select jardata from 'sqlj'.retained_jars where jarname = '" + jarName.replace("'", "''") + "'");
		((IfxDirectProtocol)proto).resetInternalQuery();
		// No row means the jar is not retained, and the method returns null after closing what it
		// opened.
		if(!rs.next()){
		    rs.close();
		    stmt.close();
		    if (connClose) 		// open/close only for indb
			myConn.close();
		    return null;
		} else {
		    // The whole blob is copied into memory, its length cast to int, before the statement
		    // and connection are closed.
		    Blob blob = ((IfxResultSet)rs).getBlob("jardata", 4);
		    byte[] blobdata = blob.getBytes(1,(int)blob.length());
		    rs.close();
		    stmt.close();
		    if (connClose) 		// open/close only for indb
			myConn.close();

		    FileOutputStream Out = null;
		    try {
			Out = new FileOutputStream(fileName);
			Out.write(blobdata);
			Out.close();
		    } catch(IOException ioe){
			System.out.println("Error writing jar blob data to file: " + ioe.toString());
			try {
			    if (Out != null)
				Out.close();
			} catch (IOException e) {
			}
			// A write failure removes the file, so a later call fetches it again instead of
			// opening a truncated jar.
			fileObj.delete();	// a partial file is not a jar
			return null;
		    }

		    fileObj = new File(fileName);
		    if(!fileObj.exists()) return null;
		}
	    } catch(SQLException sqle) {
		if (proto != null)
		    ((IfxDirectProtocol)proto).resetInternalQuery();
		try {
		    if (stmt != null)
			stmt.close();
		    if (connClose) 		// open/close only for indb
			myConn.close();
		} catch (SQLException e) {
		    System.out.println(e.toString());
		}
		System.out.println(sqle.toString());
		return null;
	    }
	}
	try {
	    // jar file exists
            int count = 0;
	    // Dots become slashes to form the entry name, e.g. "com.x.Foo" gives "com/x/Foo.class".
	    String entryName = className.replace('.', '/');	    
	    
	    ZipFile jarFile = new ZipFile(fileObj);
	    
	    ZipEntry entry = jarFile.getEntry(entryName + ".class");
	    if(entry == null) {
		jarFile.close();
		return null;
	    }	
	    InputStream inStream = jarFile.getInputStream(entry);
	    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(512);
	    byte[] buf = new byte[512];
	    int bytesRead = 0;
	    
		    
	    try {
		// Copies the entry in 512-byte chunks until read returns no more bytes, counting them in
		// bytesRead.
		while ((count = inStream.read(buf)) > 0) {
		    bytesRead += count;
		    bytesOut.write(buf, 0, count);
		}
	    } catch(EOFException eofe) {
		long size = entry.getSize();
		if(bytesRead != size) {
		    System.out.println("Error getting class data: " + eofe.toString());
		    return null;
		}
	    }
	    inStream.close();
	    jarFile.close();
	    classBytes = bytesOut.toByteArray();
	    bytesOut.close();
	    
	} catch(ZipException ze) {
	    System.out.println(ze.toString());
	    return null;
	} catch(IOException ioe) {
	    System.out.println("Error getting class data: " + ioe.toString());
	    return null;
	}
	
           // classBytes must now contain a byte array of a class file
	
	Class udrClass = null;
	if (classBytes != null)	
	{
	    // The name passed to defineClass must match the class inside the bytes; the defined class
	    // is cached so later loads return it without reading the jar.
	    udrClass = defineClass(className, classBytes, 0, classBytes.length);
	}
	if (udrClass != null) {
	    // Cache the loaded class for future reference
	    cache.put(className, udrClass);
	}
	return udrClass;
    }

    /**
     * Returns only classes this loader defined itself, and null for any other name.
     */
    Class getClass( String className ) {

	return (Class) cache.get( className );
    }

    /**
     * Maps a UDT SQL name to its Java class name through the static cache, querying udtextnames on
     * a miss; returns null on any failure.
     */
    public static String getUDTExternalName(String name, Connection conn, boolean internalFlag) {

	String extName = null;

	boolean ownConn = false;	
	boolean connClose=false; // open/close only for indb

	// With no connection passed, a DBA thread borrows its UDR connection; when it has none, or for
	// other threads, a direct connection is opened only if internalFlag is true, and otherwise
	// only a message is printed.
	if(conn == null) {
	    if (Thread.currentThread() instanceof DBAThreadImpl) {
		DBAThreadImpl currThread = (DBAThreadImpl)Thread.currentThread();
		PerJavaUDRContext puc = currThread.getCurrentUDRContext();
		if (!(puc.noJdbcConn)) {
		    UDREnv env = currThread.getUDREnv();
		    try {
			conn = env.getJdbcConn();
		    } catch (SQLException sqle) {
			System.out.println(sqle.toString());
			return null;
		    }
		}
		
		else
		    if (internalFlag)
		    {
			try {
			    conn = openSolanoConn();
			} catch (SQLException e) {
			    System.out.println(e.toString());
			    return null;
			}
			connClose=true;
		    }
		    else
			System.out.println("Error : the method is invoked in a wrong context");
		
	    } else {
		if (internalFlag)
		{
		    try {
			conn = openSolanoConn();
		    } catch (SQLException e) {
			System.out.println("Error in opening SolanoConnection in getUDTExternalName()");
			return null;
		    }
		    connClose=true;
		}
		else
		    System.out.println("User threads are not allowed in this context, must be a DBAThread");
	    }
	    
	    // Set for every missing connection, including one borrowed from the UDR environment, so
	    // the secondary-connection step below is skipped.
	    ownConn = true;
	}

	String dbName = null;

	try {
	    // A failure leaves dbName null, and the unqualified branch below then uses the bare name.
	    dbName = ((IfxConnection)conn).getDbName();
	} catch( SQLException sqle ) {
	    // no database name available
	}

	String udtName = null;
	int sub;

	// E.g. "db1.point" keeps "db1.point" as the key and queries "point", while "point" on database
	// db1 becomes key "db1.point".
	if((sub = name.indexOf('.')) != -1) {
	    // the UDT is present as a distributed name, qualified by dbname
	    udtName = name;
	    name = name.substring(sub+1);
	} else if(dbName != null) {
	    // the UDT is present as presumably a dbo
	    udtName = dbName + "." + name;
	} else {
	    // no hope
	    udtName = name;
	}

	if (udtExtNames != null) {

	    boolean clear = UDRLMInfo.getUDTCacheCleanFlag(UDRDBAContextImpl.javaLangHandle);

	    // A raised clean flag empties both caches and clears haveAllTypes before the lookup, so an
	    // entry cached before the flag is not returned.
	    if (clear) {
		haveAllTypes = false;
		udtExtNames.clear();
		udtLengths.clear();
	    }

	    extName = (String) udtExtNames.get(udtName);
	} 
	
	if (extName == null) {
	    
	    try {
		if(! ownConn) {
		    // A connection supplied by the caller is queried through its secondary connection.
		    conn = ((IfxDirectConnection)conn).getSecondConn();
		}

		extName = cacheUdtExtNames( dbName, name, conn );
	    }
	    catch (Exception e) {
		// Any failure yields null, which loadClass turns into ClassNotFoundException; the
		// connection is still closed below.
		extName = null;
	    }
	}

	try {
	    // Only a connection opened here is closed; borrowed and caller connections stay open.
	    if (connClose) 		// open/close only for indb
		conn.close();
	} catch (SQLException e) {
	    System.out.println("Solano connection close failed ..");	    
	}

	return extName;
	
    }

    /*
     * Look up the external name of a UDT and cache it together with its length.
     */
    public static synchronized String cacheUdtExtNames( String dbname,
						       String name, Connection myConn)
	throws ClassNotFoundException {

	
        String extName = null;

        ResultSet rs = null;
        Statement stmt = null;

	IfxProtocol proto=null;

	JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader",4,"Load information from udtextnames ");

	try {
            stmt = myConn.createStatement();
	    proto = (((IfxDirectConnection)(myConn)).getProto());
	    ((IfxDirectProtocol)proto).setInternalQuery();
	    rs = stmt.executeQuery( "select * from 'sqlj'.udtextnames where sqlname = '" + name.toLowerCase().replace("'", "''") + "'" );

	    if( rs.next() ) {

		if( udtExtNames == null ) {
		    udtExtNames = new Hashtable();
		    udtLengths = new Hashtable();
		}
		extName = rs.getString(2);
		Statement stmt2 = myConn.createStatement();
		ResultSet rs2 = stmt2.executeQuery( "select length, maxlen from 'informix'.sysxtdtypes where name = '" + name.replace("'", "''") + "'" );
			
		int udtlen = -1;
		if( rs2.next() ) {
		    // Column 2 of the select is maxlen; -1 stays when sysxtdtypes has no row for the name.
		    udtlen = rs2.getInt(2);
		}

		// The key is "dbname.name" lowercased, e.g. "DB1" and "Point" give "db1.point"; a null
		// dbname gives "null.point".
		String udtName = (dbname + "." + name).toLowerCase();
		udtExtNames.put(udtName, extName);
		udtLengths.put(udtName, new Integer(udtlen));

		rs2.close();
		stmt2.close();
	    }
	    ((IfxDirectProtocol)proto).resetInternalQuery();
	    rs.close();
	    stmt.close();
	    
	    JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader",4,"Done loading UDT name mapping");	    
        }
	catch( SQLException sqle ) {

	    if (proto != null)
		((IfxDirectProtocol)proto).resetInternalQuery();

            // Error -206 with SQLSTATE 42000 makes the method return null as "not found"; any
            // other SQL error becomes ClassNotFoundException.
            boolean OK = ((sqle.getErrorCode() == -206) &&
                          (sqle.getSQLState().equals("42000")));
            try {
                if( rs != null ) {
                    rs.close();
                }
                if( stmt != null ) {
                    stmt.close();
                }
            }
            catch( SQLException sqle2 ) {
            }
            if( OK ) {
                return( null );
            }
            else {
                throw( new ClassNotFoundException( sqle.toString() ) );
            }
        }

	return extName;
        }
	
    /**
     * Reads all UDT name mappings and their lengths into the cache and
     * returns the connection's type map filled from it.  If type caching
     * is enabled and the cache is marked complete, the cached entries
     * are used without querying the database.
     */
    public static synchronized Map cacheAllUdtExtNames( IfxDirectConnection myConn) {

	String extName = null;

        ResultSet rs = null;
        Statement stmt = null;

	IfxProtocol proto=null;

	Vector sqlNames = null;
	Vector extNames = null;
	
	JVP.traceable.tracePrint("JVP",4,"!!! cacheAllUdtExtNames " + myConn);

	// Skips the database entirely when the cache is marked complete and the type cache property is
	// on.
	if (haveAllTypes && JVP.properties.getEnableTypeCache()) {
		JVP.traceable.tracePrint("JVP",4," !!! using Cached entries");
		return fillMap(myConn);
	}

	if (sqlNames == null) {
		sqlNames = new Vector(5,1);
		extNames = new Vector(5,1);
	} else {
		sqlNames.clear();
		extNames.clear();
	}

	try {
            stmt = myConn.createStatement();
	    proto = myConn.getProto();
	    ((IfxDirectProtocol)proto).setInternalQuery();

	    // All rows are collected before the length queries because the same statement is
	    // re-executed for each name.
	    rs = stmt.executeQuery( "select * from 'sqlj'.udtextnames");

	    // create the caches if they do not exist yet, or empty them after a name was unset
	    if( udtExtNames == null ) {
		udtExtNames = new Hashtable();
		udtLengths = new Hashtable();
	    } else if (UDRLMInfo.getUDTCacheCleanFlag(UDRDBAContextImpl.javaLangHandle)) {
		udtExtNames.clear();
		udtLengths.clear();
	    }

	    while ( rs.next())	{
		String sqlName = rs.getString(1);
		extName = rs.getString(2);
		JVP.traceable.tracePrint("JVP",4," !!! Select: " + sqlName + ", " + extName);
		sqlNames.addElement(sqlName);
		extNames.addElement(extName);
	    }

	    JVP.traceable.tracePrint("JVP",4," !!! # of sqlNames " + sqlNames.size());

	    //iterate thru the sqlNames looking for lengths
	    rs.close();
	    for (int i = 0; i < sqlNames.size(); i++) {
		String sqlName = (String)sqlNames.elementAt(i);
		extName = (String)extNames.elementAt(i);

		// One maxlen query per collected name; -1 is kept when the type has no sysxtdtypes row.
		rs = stmt.executeQuery( "select maxlen from 'informix'.sysxtdtypes where name = '" + sqlName.replace("'", "''") + "'" );

		int udtlen = -1;
		if( rs.next() ) {
		    udtlen = rs.getInt(1);
		}

		// Keys here are the lowercased SQL names without a database prefix, unlike the
		// "dbname.name" keys of cacheUdtExtNames.
		udtExtNames.put(sqlName.toLowerCase(), extName);
		udtLengths.put(sqlName.toLowerCase(), new Integer(udtlen));
	    }

	    ((IfxDirectProtocol)proto).resetInternalQuery();

	    rs.close();
	    stmt.close();

	    JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader",4,"Done loading UDT name mapping");	    
        }
	catch( SQLException sqle ) {

	    if (proto != null)
		((IfxDirectProtocol)proto).resetInternalQuery();
		
	    JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader",4," EXCEPTION " + sqle.getMessage());
		
            boolean OK = ((sqle.getErrorCode() == -206) &&
                          (sqle.getSQLState().equals("42000")));
            try {
                if( rs != null ) {
                    rs.close();
                }
                if( stmt != null ) {
                    stmt.close();
                }
            }
            catch( SQLException sqle2 ) {
            }
	    return null;
        } catch (Exception e) {	    

	    JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader",4,"Exception " + e.getMessage());
	    return null;
	}
		
	return fillMap(myConn);

        }

    /*
     * A simple helper function to fill the map from the cached data.
     */
    private static Map fillMap(IfxDirectConnection myConn) {
	Map map = null;
	
	try {
	    map = myConn.getTypeMap();
	} catch (Exception e) {
	    return null;
	}
	
	JVP.traceable.tracePrint("JVP",4,"!!! fillMap Hashtable size is " + udtExtNames.size());
	
	String extName = null;
	
	String sqlName;
	Enumeration sqlNames = udtExtNames.keys();
	while( sqlNames.hasMoreElements() ) {
	    
	    sqlName = (String)sqlNames.nextElement();
	    extName = (String) udtExtNames.get(sqlName);
	    
	    Class extClass = null;
	    
	    try {
		extClass = check4Interfaces( extName ); 
		if( extClass == null ) {
		    JVP.traceable.tracePrint("JVP",4,"!!! classnotfound: " + extName);
		    continue;
		}
			
		JVP.traceable.tracePrint("JVP",4,"!!! class found: " + extName);
		map.put( sqlName, extClass);
	    } catch( Exception e ) {
		JVP.traceable.tracePrint("JVP",4,"JVPClassLoader.fillMap can't find class: " + extName);
	    }
	}
	return map;
    }
    
    /*
     * Resolves the class for a type map entry; the java.sql.Array and
     * java.sql.Struct interfaces are replaced by the Informix classes
     * implementing them.
     */
    
    private static Class check4Interfaces( String extName ) {
	SQLJParamImpl  paramMgr = null;
	
	// Only DBA threads carry the parameter manager needed for "jar:class" names; other threads get
	// null.
	if (Thread.currentThread() instanceof DBAThreadImpl) {
	    DBAThreadImpl currThread = (DBAThreadImpl)Thread.currentThread(); // must be a dba thread				    
	    paramMgr = currThread.getParamMgr();
	} else {
	    System.out.println("ERROR: User threads are not allowed in this context");
	    return null;
	}

	if (extName == null)
	    return null;
	
	Class udtCls = null;
	
	try {
	    // A "jar:class" name goes straight to JavaToClass; a plain name tries Class.forName first
	    // and falls back to JavaToClass when that finds nothing.
	    int pos = extName.indexOf(":");
	    if (pos != -1) {
		udtCls = paramMgr.JavaToClass(extName);
	    } else {
		try {
		    udtCls = Class.forName(extName);
		} catch(ClassNotFoundException cnf) {
		    JVP.traceable.tracePrint("JVP.JLM.PARAM",4,"check4Interfaces: Cannot find class for " +
						 extName + " Exception: " + cnf.toString());
		}
		
		if (udtCls == null) {
		    udtCls = paramMgr.JavaToClass(extName);
		}
	    }
	}
	catch( SQLException e) {
	    JVP.traceable.tracePrint("JVP.JLM.PARAM",4," <><><><> checkTypeMap JavaToClass failed: " + e.toString());
	    
	    // just let it go...
	    return null;
	}
	
	
	JVP.traceable.tracePrint("JVP.JLM.PARAM",4," <><><><> checkTypeMap udtCls " + udtCls);
	
	if( udtCls == null) {
	    return null;
	}
	
	// Only java.sql.Array and java.sql.Struct are replaced; any other interface is returned
	// unchanged.
	if( udtCls.isInterface()) {
	    String className = udtCls.getName();
	    try {
		if( className.equals("java.sql.Array")) {
		    udtCls = Class.forName("com.informix.jdbc.IfxArray");
		} else if( className.equals("java.sql.Struct") ){
		    udtCls = Class.forName("com.informix.jdbc.IfxStruct");
		}
	    } catch( ClassNotFoundException cnfe) {
		System.out.println("ClassNotFoundException: " + cnfe.getMessage());
		return null;
	    }
	    JVP.traceable.tracePrint("JVP.JLM.PARAM",4," ]]]] Converted interface to : " + udtCls.getName());
	}
	return udtCls;
    }

    /**
     * Looks in the length cache, fills it on a miss through getUDTExternalName with internalFlag
     * false, and throws error -9454 when still no length is known.
     */
    public static int getUDTLength( String name )
	throws SQLException {

        Integer len = null;

	if( udtLengths != null ) {
	    len = (Integer) udtLengths.get(name);
	}
	if( len == null ) {
	    getUDTExternalName( name, null, false );
	    if( udtLengths != null ) {
		len = (Integer) udtLengths.get(name);
	    }
	}
	if( len == null ) {
	    throw GenErr.sqle(- 9454, name);
	}

	return( len.intValue() );
    }


    /**
     * Reads the jar path of jarName and returns the three-part name of the first jar whose pattern
     * matches className, or null when none matches.
     */
    private String getJarFromPath(String className, Connection myConn)
	throws ClassNotFoundException {

	Statement	stmt = null;
	ResultSet	rs = null;

	IfxProtocol proto=null;
	boolean newPath=false;
	boolean connClose=false; // open/close only for indb

	try {
	    if (myConn == null) {
		if (Thread.currentThread() instanceof DBAThreadImpl) {   // check to see if it is a user thread
		    DBAThreadImpl currThread = (DBAThreadImpl)Thread.currentThread(); // must be a dba thread
		    PerJavaUDRContext puc = currThread.getCurrentUDRContext();
		    if (!(puc.noJdbcConn)) {
			UDREnv env = currThread.getUDREnv();
			myConn = env.getJdbcConn();
		    }
		    else {
			myConn = openSolanoConn();  // get a connection
			connClose = true; 
		    }
		}
		else {
		    myConn = openSolanoConn();  // get a connection
		    connClose = true; 
		}
	    }
	    else {
		// query through the secondary connection of the caller's connection
		myConn = ((IfxDirectConnection)myConn).getSecondConn();
	    }
	    
	    // On Windows the path is read from the database only once per loader; elsewhere a set
	    // new-path flag forces a fresh read.
	    if (!(JarHandler.thisOS.startsWith( JarHandler.WINOS))) {
	
		/*
		 * On platforms other than Windows, check whether the jar path
		 * has changed since it was last read from the database.
		 */
		newPath = UDRLMInfo.getNewPathFlag(jarName, UDRDBAContextImpl.javaLangHandle,
						   UDRDBAContextImpl.vpid);
	    }

	    if (jarPath == null || newPath) {
		stmt = myConn.createStatement();
		proto = (((IfxDirectConnection)(myConn)).getProto());
		((IfxDirectProtocol)proto).setInternalQuery();
		rs = stmt.executeQuery( "select jarpath from 'sqlj'.alter_java_paths" + 
					" where jarname = '" +
					jarName.replace("'", "''") + "'" );
		
		if(rs.next()) {
		    jarPath = rs.getString("jarpath");
		}
		((IfxDirectProtocol)proto).resetInternalQuery();
		rs.close();
		stmt.close();
	    } 
	    
	    // An absent or empty path means no resolution jar, and null is returned after closing any
	    // connection opened here.
	    if(jarPath == null || jarPath.equals(""))
	    {
		if (connClose) 		// open/close only for indb
		    myConn.close();

		return null;
	    }
	
	}
	catch( SQLException sqle ) {

	    if (proto != null)
		((IfxDirectProtocol)proto).resetInternalQuery();
	    boolean OK = ((sqle.getErrorCode() == -206) &&
			  (sqle.getSQLState().equals("42000")));
	    try {
		if( rs != null ) {
		    rs.close();
		}
		if( stmt != null ) {
		    stmt.close();
		}
		if (connClose) 		// open/close only for indb
		    myConn.close();
	    }
	    catch( SQLException sqle2 ) {
	    }
		throw( new ClassNotFoundException( sqle.toString() ) );
	}

	String jar = null;
	String resolutionJar = null;
	String classes = null;
	StringTokenizer tokens = new StringTokenizer(jarPath,"(,)");
	String wildcard = "*";
	while(tokens.hasMoreTokens())
	{
	    classes = tokens.nextToken();
	    classes = classes.trim();
	    jar = tokens.nextToken();
	    jar = jar.trim();
	    if(classes.equals(wildcard))
	    {
		resolutionJar = jar;
	    }
	    if(resolutionJar == null) 
	    {
		int wildPos = classes.indexOf(wildcard);
		if(wildPos != -1)
		{
		    classes = classes.substring(0, wildPos);
		    classes = classes.replace('/', '.');
		    if(className.startsWith(classes)) {
			resolutionJar = jar;
		    }
		} else {
		    if(className.equals(classes)) {
			resolutionJar = jar;
		    }
		}
	    }
	    // The first match is expanded with the connection's catalog and user into a three-part
	    // name and checked for installation; an SQLException from any of these steps becomes
	    // ClassNotFoundException.
	    if(resolutionJar != null) 
	    {
		// determine whether the jar is actually present
		
		try {
		    JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader",4,"Getting full name for resolution jar in path..");
		    String db = myConn.getCatalog();
		    String user = myConn.getMetaData().getUserName();
		    resolutionJar = JarHandler.setThreePartJarName(db, user, resolutionJar, false);
		    JVP.traceable.tracePrint("JVP.DBA.UDRClassLoader",4,"Checking if resolution jar in path is installed..");
		    JarHandler.checkJarExistence(myConn, resolutionJar);	
		    if (connClose) 		// open/close only for indb
			myConn.close();

		    return resolutionJar;
		    
		} catch(SQLException sqle) {
		    try {
			if (connClose) 		// open/close only for indb
			    myConn.close();
		    } catch (SQLException sqle2) {
		    }
		    throw new ClassNotFoundException(sqle.toString());
		}
	    }
	}	
	// No pattern matched: any connection opened here is closed and null is returned.
	try {
	    if (connClose) 		// open/close only for indb
		myConn.close();
	} catch (SQLException sqle) {
	    throw new ClassNotFoundException(sqle.toString());
	}
	return null;
    }

    String getJarName() {
	return(jarName);
    }

    /**
     * Changing the name also changes the temp file and the jar-path row that later lookups use.
     */
    void setJarName(String newname) {
	jarName=newname;
    }

    /**
     * Guarded by this loader's monitor; while set, jar and path lookups go through this
     * connection's secondary connection.
     */
    public void setSolanoConn(Connection c)  {
        synchronized(this) {
            callerConn = c;
        }
    }

    public void unsetSolanoConn() {
        synchronized(this) {
            callerConn = null;
        }
    }

    /**
     * passwordCheck is cleared only around opening this credential-less direct connection, and is
     * set again once it is open or has failed to open.
     */
    public static Connection openSolanoConn() throws SQLException {

	Connection myConn = null;
	UDRDBAManagerImpl mgr = (UDRDBAManagerImpl)UDRDBAContextImpl.udrDBAManager;

        mgr.passwordCheck = false;

        // A direct connection URL with fixed user and password values; the callers in this class
        // record connClose and close the connection themselves.
        String url = "jdbc:informix-direct:/jdbc:usr=" + "nouser" + ";password=" + "nopassword" + ";";
        try {
            myConn = DriverManager.getConnection(url);
        } finally {
            mgr.passwordCheck = true;
        }

        return myConn;

    }
}
