/*
 * Stores jar files in the 'sqlj'.retained_jars table, keyed by a three-part database.user.jar
 * name, and keeps that table, the Java path and UDT external-name tables, and the server's routine
 * catalog consistent with them. Every public operation opens its own direct connection. It
 * resolves the caller's database and user, qualifies the jar name, then calls the private helpers
 * in a fixed order. Install runs check, download to a temp file, blob insert, then registration.
 * Remove runs existence check, reference check, then row deletion. Static state is shared by all
 * calls: mgr's jarMap of class loaders, the IsWindows flag, and the cached temp directory and path
 * separator.
 */
package informix.jvp.dbapplet.impl;

import com.informix.jdbc.IfxBblob;
import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxDirectConnection;
import com.informix.jdbc.IfxLobDescriptor;
import com.informix.jdbc.IfxLocator;
import com.informix.jdbc.IfxResultSet;
import com.informix.jdbc.IfxSmartBlob;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Static-only helper whose public methods are synchronized on the class, so jar install, remove,
 * replace and path changes never interleave; renameInstalledJars and removeTempFile are not
 * synchronized.
 */
class JarHandler {
    /**
     * Every operation opens a fresh connection with this URL and closes it itself, so no
     * connection is shared between calls.
     */
    static final String ConnURL = "jdbc:informix-direct:";

    /**
     * Caller codes passed through removeOrReplaceJarInternal to the reference check, the row
     * removal and UDRLMInfo.setJarRemoveFlag.
     */
    private static final int REMOVE = 1;
    private static final int REPLACE = 2;

    /**
     * Passed as the check argument of setThreePartJarName; VERIFY makes two- and three-part names
     * match the current user and database, NO_VERIFY accepts them as given.
     */
    static final boolean VERIFY = true;
    static final boolean NO_VERIFY = false;

    /**
     * Name of the environment variable that getJarTmpPath consults first.
     */
    private static final String jarTmpPath = "JAR_TEMP_PATH";
    /**
     * Cached result of getJarTmpPath; once non-null it is returned unchanged for the life of the
     * class.
     */
    private static String jarTmpPathVal = null;

    static String WINOS = "Windows";
    /**
     * Set to true only by installJarInternal, so Windows handling in removal and path changes
     * depends on an install having run earlier in this process.
     */
    static boolean IsWindows = false;
    /**
     * Read with startsWith in installJarInternal, so it must be assigned before any install runs.
     */
    static String thisOS = null;
    /**
     * Cached by getSlashType on first use from the IsWindows value at that moment, and never
     * recomputed.
     */
    private static String slashType = null;
    private static String BACKSLASH = "\\";
    private static String FORWSLASH = "/";

    /**
     * Its jarMap maps full jar names to JVPClassLoader instances and is updated directly on
     * Windows and during renames.
     */
    static UDRDBAManagerImpl mgr;

    /**
     *  Installs a jar, running its deployment descriptors when deploy is non-zero.
     *  Synchronized so that only one jar operation runs at a time.
     */
    public static synchronized void installJar(String url, String jarName, int deploy) throws SQLException {
	// Any non-zero deploy value takes the deployment-descriptor path, not only 1.
	if (deploy == 0)
	    installJar(url, jarName);
	else
	    installJarDeploy(url, jarName);
    }

    /**
     * Any non-zero undeploy value runs the descriptors' REMOVE sections before the jar is removed.
     */
    public static synchronized void removeJar(String jarName, int undeploy) throws SQLException {
	if (undeploy == 0)
	    removeJar(jarName);
	else 
	    removeJarUndeploy(jarName);
    }
    
    /**
     * Qualifies the name against the connection's database and user, then delegates to
     * installJarInternal and closes the connection afterwards.
     */
    public static synchronized void installJar(String url, String jarName) throws SQLException 
    {
	// One-element arrays serve as out parameters that getConnDbUser fills with the database and
	// user names.
	String[] dbName = new String[1];
	String[] userName = new String[1];
	Connection myConn = getConnDbUser(dbName, userName);
	// Forced send commit is switched off only when the direct connection reports database type 1.
	if (((IfxDirectConnection)myConn).getDatabaseType() == 1)
	    ((IfxDirectConnection)myConn).setForcedSendCommit(false);

	// For example, database stores, user joe and jar myjar give "stores.joe.myjar"; a name that
	// names another user or database raises -9484 here.
	String fullJarName = setThreePartJarName(dbName[0], userName[0], jarName, JarHandler.VERIFY);

	installJarInternal(url, fullJarName, myConn);

	myConn.close();
    }

    /**
     * Rejects a duplicate name, downloads the jar to the temp directory, and stores it as a blob
     * row. It then tells the runtime about it: on Windows by dropping any jarMap entry under that
     * name, elsewhere by adding the name to the global list. It returns the temp file, which
     * installJarDeploy reopens to read the manifest.
     */
    private static File installJarInternal(String url, String fullJarName, Connection myConn) throws SQLException
    {
	System.out.println("Installing jar " + fullJarName + "...");

	// Also creates the retained_jars table on first use; this must run before installJarData,
	// which inserts into that table.
	checkRetainedJars(fullJarName, myConn);

	File fileObj = downloadJarFromURL(url, fullJarName);

	installJarData(myConn, fileObj, fullJarName);
	
	// This is the only place IsWindows becomes true.
	if (thisOS.startsWith(WINOS)) {
		IsWindows = true;
		mgr.jarMap.remove(fullJarName);
	}
	else {
		// A -1 result raises -9481 after the blob row has already been inserted by installJarData.
		if (UDRLMInfo.addJarToList(fullJarName, UDRDBAContextImpl.javaLangHandle) == -1) {
			throw GenErr.sqle(-9481, " Error adding jar in global JVP list.");
		}
	}
	// The temp file is left on disk for the caller.
	return fileObj;
    }

    public static synchronized void removeJar(String jarName) throws SQLException 
    {
	System.out.println("Removing jar " + jarName + "...");

	// Passes a null URL because the REMOVE path never downloads.
	removeOrReplaceJarInternal(null, jarName, REMOVE);
    }
    
    public static synchronized void replaceJar(String url, String jarName) throws SQLException
    {
	System.out.println("Replacing jar " + jarName + "...");

	removeOrReplaceJarInternal(url, jarName, REPLACE);

    }
    
    /**
     * Shared body of remove and replace. For REPLACE, the new jar is downloaded and opened before
     * anything is deleted, and the reference check can reject it. Only after that is the old row
     * removed and the new data inserted under the same full name. Both branches reuse one temp
     * file path, so the replacement overwrites the old temp copy.
     */
    private static void removeOrReplaceJarInternal(String url, String jarName, int caller) throws SQLException
    {
	String[] dbName = new String[1];
	String[] userName = new String[1];
	Connection myConn = getConnDbUser(dbName, userName);
	if (((IfxDirectConnection)myConn).getDatabaseType() == 1)
	    ((IfxDirectConnection)myConn).setForcedSendCommit(false);

	String fullJarName = setThreePartJarName(dbName[0], userName[0], jarName, JarHandler.VERIFY);

	// Raises -9487 before any download when the jar is not registered.
	checkJarExistence(myConn, fullJarName);

	File fileObj = null;
	ZipFile jarFile = null;

	// download the new jar before removing original one
	if (caller == REPLACE) {
	    fileObj = downloadJarFromURL(url, fullJarName);

	    try {
	    	// The open ZipFile lets the reference check look up class entries in the replacement.
	    	jarFile = new ZipFile(fileObj);
	    }
	    catch (ZipException ze) {
	    	throw GenErr.sqle(-9481, ze.toString());
	    }
	    catch (IOException ioe) {
		throw GenErr.sqle(-9481, ioe.toString());
	    }
	}

	try {
	    // With REMOVE this fails if any routine names the jar. With REPLACE it fails only if a
	    // referenced class is missing from the new jar.
	    checkJarReferencesBeforeRemoval(myConn, fullJarName, jarFile, caller);
	}
	catch (SQLException sqle) {
	    // the jar's temp file now holds the refused replacement; without it the jar is read from the database again
	    if (fileObj != null) {
		try {
		    jarFile.close();
		} catch (IOException ioe) {
		}
		fileObj.delete();
	    }
	    throw sqle;
	}

	// Also clears any alter_java_paths row and flags or drops the runtime copy. For REPLACE the
	// temp file is kept because the new bytes are about to be stored from it.
	removeJarFromDatabase(myConn, fullJarName, caller);

	if (caller == REPLACE) {
	    try {
	    	// The zip must be closed before installJarData reads the same file as a plain stream.
	    	jarFile.close();
	    }
	    catch (ZipException ze) {
	    	throw GenErr.sqle(-9481, ze.toString());
	    }
	    catch (IOException ioe) {
		throw GenErr.sqle(-9481, ioe.toString());
	    }

	    // The new data is inserted under the same full name as the deleted row.
	    installJarData(myConn, fileObj, fullJarName);
	}
	myConn.close();
    }

    /**
     * Installs the jar, then scans its manifest for entries marked as deployment descriptors. For
     * each one it runs the statements between BEGIN INSTALL and END INSTALL. Only create and grant
     * statements are accepted, and "thisjar:" in an external name is rewritten to the full jar
     * name. A failing statement aborts the rest of the scan, but the jar row stays stored.
     */
    public static synchronized void installJarDeploy(String url, String jarName) throws SQLException 
    {
	String[] dbName = new String[1];
	String[] userName = new String[1];
	Connection myConn = getConnDbUser(dbName, userName);
	if (((IfxDirectConnection)myConn).getDatabaseType() == 1)
	    ((IfxDirectConnection)myConn).setForcedSendCommit(false);

	String fullJarName = setThreePartJarName(dbName[0], userName[0], jarName, JarHandler.VERIFY);

	// installJarInternal returns the downloaded temp file, which is read here as a zip.
	File jarFile = installJarInternal(url, fullJarName, myConn);
	
	// An EOFException from anywhere in this block ends descriptor processing without an error;
	// other I/O and zip failures become -9481.
	try {
		ZipFile zipObj = new ZipFile(jarFile);
		// Raises -9490 when the jar has no META-INF/MANIFEST.MF.
		InputStream inStream = getManifestInputStream(zipObj, jarName);
		InputStreamReader ir = new InputStreamReader(inStream);
		BufferedReader bufRead = new BufferedReader(ir);

		String s;
		// The outer loop only cares about lines of the form "Name: entry"; anything else,
		// including lines without a colon, is skipped.
		while ((s = bufRead.readLine()) != null) {
	    	String currManifestLine = s.trim();
	    	int pos = currManifestLine.indexOf(":");
	    	if (pos == -1)
			continue;
        	String name = currManifestLine.substring(0, pos);
        	name = name.trim();
	    	if (!name.equals("Name")) 
			continue;

	    	String depLine = null;
		// look for the deployment descriptor attribute of this entry
	    	do {
			// The mark lets a following Name line be pushed back. Reset works only if fewer than
			// 1024 characters were read since the mark.
			bufRead.mark(1024);
			depLine = bufRead.readLine();
		    	if (depLine != null)
		    		depLine = depLine.trim();
		} while (depLine != null && !depLine.startsWith("SQLJDeploymentDescriptor") && !depLine.startsWith("Name"));
		
		// Reaching the end of the manifest while searching means no more descriptors remain.
		if (depLine == null)
			break;			
		// This entry had no descriptor attribute before the next entry began, so the reader is
		// rewound to let the outer loop read that Name line itself.
		if (depLine.startsWith("Name")) {
			bufRead.reset();	// the next entry, read again as one
			continue;
		}
	    	int depPos = depLine.indexOf(":");
	    	if (depPos == -1)
			continue;
	    	String depStr = depLine.substring(0, depPos);
        	depStr = depStr.trim();
	    	if (!depStr.equals("SQLJDeploymentDescriptor"))
			continue;

		// found the descriptor
	    	String depVal = depLine.substring(depPos+1);
	    	depVal = depVal.trim();
		// Only the exact value TRUE, after trimming, counts; for example, true in lower case is
		// skipped.
		if (!depVal.equals("TRUE"))
			continue;

		// Found the deployment descriptor, get the name of the file
	    	String depFile = currManifestLine.substring(pos+1);
	    	depFile = depFile.trim();
	    	System.out.println("Deploying file: " + depFile);
		// A missing entry is reported and skipped rather than failing the install.
		ZipEntry depEntry = zipObj.getEntry(depFile);
		if (depEntry == null) {
		    System.out.println("DEPLOYMENT FAILURE: File " + depFile + " not found in jar " + jarName + ". " +
					"Continuing to look for more deployment descriptors.");
		    continue;
		}

		InputStream depIn = zipObj.getInputStream(depEntry);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(512);
		byte[] ba = new byte[1024];
		int count = 0;
		long bytesRead = 0;
		try { 
		    	// Copies the whole entry into memory in 1024-byte reads.
		    	while ((count = depIn.read(ba)) > 0) {
				bytesRead += count;
		    		byteOut.write(ba, 0, count);
			}
		}
		catch(EOFException eofe) {
		    // An EOF is tolerated only if the whole entry has been read.
		    long size = depEntry.getSize();
		    if (bytesRead != size)
			throw GenErr.sqle(-9487, eofe.toString());
		}
		depIn.close();
		depStr = new String(byteOut.toByteArray());
		byteOut.close();

		// A descriptor without both markers raises -9482 with the file name.
		int beginPos = depStr.indexOf("BEGIN INSTALL");
		int endPos = depStr.indexOf("END INSTALL");
		if (beginPos == -1 || endPos == -1)
		    throw GenErr.sqle(-9482, depFile);
		    
		// Thirteen characters are exactly the length of "BEGIN INSTALL", so the cut starts right
		// after the marker and ends just before END INSTALL.
		depStr = depStr.substring(beginPos + 13, endPos);
		depStr = depStr.trim();

		// Each semicolon ends a statement. Because depStr was trimmed, a final semicolon leaves no
		// trailing token.
		StringTokenizer token = new StringTokenizer(depStr, ";");
		String query = null;
		Statement stmt = myConn.createStatement();

		while (token.hasMoreTokens()) {
		    try {	
			query = token.nextToken().trim();
			// The tokenizer drops the delimiter, so the semicolon is put back.
			query = query + ";";
			if (!query.startsWith("create") && !query.startsWith("CREATE") &&
				!query.startsWith("grant") && !query.startsWith("GRANT")) {
			    System.out.println("Unsupported command from depoyment descriptor: " + query);
			    throw GenErr.sqle(-9493, query);
			}

			// Only create statements get the thisjar substitution; grant statements are executed
			// as written.
			if (query.startsWith("create") || query.startsWith("CREATE"))
			    query = replaceThisjar(query, fullJarName);

			stmt.execute(query);
			stmt.close();
			// A new Statement is created for each command, so one executed statement is never
			// reused for the next.
			stmt = myConn.createStatement();
		    }
		    catch (SQLException sqle) {
			System.out.println("COMMAND EXECUTION FAILURE: The following " +
				"exception occurred when executing the SQL statement \"" + 
				query + "\" in deployment descriptor file " + depFile + ": " + sqle.toString());
			throw sqle;
		    }
		}
		stmt.close();
	    }
	    bufRead.close();
	    ir.close();
	    inStream.close();
	    zipObj.close();
	} 
	catch (EOFException eofe) { 
	}
	catch (ZipException ze) {
	    throw GenErr.sqle(-9481, ze.toString());
	}
	catch (IOException ioe) {
	    throw GenErr.sqle(-9481, ioe.toString());
	}
	
	// Reached only when the scan ends normally or through an EOFException.
	myConn.close();
    }
 
    /**
     * Runs the REMOVE section of each deployment descriptor in the jar,
     * then removes the jar itself.
     */
    public static synchronized void removeJarUndeploy(String jarName) throws SQLException 
    {
	// Runs the REMOVE sections of the descriptors first. Only afterwards does it perform the
	// reference check and delete the row, so the drops and revokes have already executed when the
	// reference check runs.
	String[] dbName = new String[1];
	String[] userName = new String[1];
	Connection myConn = getConnDbUser(dbName, userName);
	if (((IfxDirectConnection)myConn).getDatabaseType() == 1) {
	    ((IfxDirectConnection)myConn).setForcedSendCommit(false);
	}

	String fullJarName = setThreePartJarName(dbName[0], userName[0], jarName, JarHandler.VERIFY);

	// Raises -9487 before any file work when the jar is not registered.
	checkJarExistence(myConn, fullJarName);

	// Same temp path that downloadJarFromURL used when the jar was installed.
	String fileName = getJarTmpPath() + fullJarName;
	if (!fileName.endsWith(".jar"))
	    fileName = fileName + ".jar";
	File jarFile = new File(fileName);

	// get the retained jar data
	if (!jarFile.exists())
	{
	    // When the temp copy is gone, it is rebuilt from the stored blob so the manifest can be
	    // read.
	    PreparedStatement stmt = myConn.prepareStatement("select jardata from 'sqlj'.retained_jars where jarname = ?");
	    stmt.setString(1, fullJarName);
	    ResultSet rs = stmt.executeQuery();
	    // The result of next is not checked; checkJarExistence has just confirmed that the row
	    // exists.
	    rs.next();

	    Blob blob = ((IfxResultSet)rs).getBlob("jardata");
	    // The whole blob is read into memory through an int length, counting from position 1 as
	    // JDBC Blob requires.
	    byte blobdata[] = blob.getBytes(1, (int)blob.length());

	    rs.close();
	    stmt.close();

	    try {    
	        FileOutputStream Out = new FileOutputStream(fileName);
	        Out.write(blobdata);
	        Out.close();
	    }
	    catch (IOException ioe) {
		System.out.println("Error writing jar blob data to file: " + ioe.toString());
	        throw GenErr.sqle(-9481, ioe.toString());
	    }
	}

	// The manifest scan mirrors installJarDeploy: the same mark and reset look-ahead and the same
	// TRUE test, but with 512-byte reads and the REMOVE markers.
	try {
		ZipFile zipObj = new ZipFile(jarFile);
		InputStream inStream = getManifestInputStream(zipObj, jarName);
		InputStreamReader ir = new InputStreamReader(inStream);
		BufferedReader bufRead = new BufferedReader(ir);

		//	for each deployment descriptor, undeploy it
		String s;
		while ((s = bufRead.readLine()) != null) {
	    	String currManifestLine = s.trim();
	    	int pos = currManifestLine.indexOf(":");
	    	if (pos == -1)
			continue;
        	String name = currManifestLine.substring(0, pos);
        	name = name.trim();
	    	if (!name.equals("Name")) 
			continue;

	    	String depLine = null;

		do {
			bufRead.mark(1024);
			depLine = bufRead.readLine();
		    	if (depLine != null)
		    		depLine = depLine.trim();
		} while (depLine != null && !depLine.startsWith("SQLJDeploymentDescriptor") && !depLine.startsWith("Name"));

		if (depLine == null)
			break;			
		if (depLine.startsWith("Name")) {
			bufRead.reset();	// the next entry, read again as one
			continue;
		}
	    	int depPos = depLine.indexOf(":");
	    	if (depPos == -1)
			continue;
	    	String depStr = depLine.substring(0, depPos);
        	depStr = depStr.trim();
	    	if (!depStr.equals("SQLJDeploymentDescriptor"))
			continue;

		// found the descriptor
	    	String depVal = depLine.substring(depPos+1);
	    	depVal = depVal.trim();
		if (!depVal.equals("TRUE"))
			continue;

		// Found the deployment descriptor, get the name of the file
	    	String depFile = currManifestLine.substring(pos+1);
	    	depFile = depFile.trim();
		System.out.println("Undeploying file: " + depFile);

		ZipEntry depEntry = zipObj.getEntry(depFile);
		if (depEntry == null) {
		    System.out.println("DEPLOYMENT FAILURE: File " + depFile + " not found in jar " + jarName + ". " +
					"Continuing to look for more deployment descriptors.");
		    continue;
		}
		InputStream depIn = zipObj.getInputStream(depEntry);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(512);
		byte[] ba = new byte[512];
		int count = 0;
		long bytesRead = 0;
		try {
		    	while ((count = depIn.read(ba)) > 0) {
				bytesRead += count;
		    		byteOut.write(ba, 0, count);
			}
		}
		catch(EOFException eofe) {
		    // An EOF is tolerated only if the whole entry has been read.
		    long size = depEntry.getSize();
		    if (bytesRead != size)
			throw GenErr.sqle(-9487, eofe.toString());
		}
		depStr = new String(byteOut.toByteArray());

		// A descriptor lacking either REMOVE marker raises -9482, even though its install section
		// was accepted.
		int beginPos = depStr.indexOf("BEGIN REMOVE");
		int endPos = depStr.indexOf("END REMOVE");
		if (beginPos == -1 || endPos == -1)
		    throw GenErr.sqle(-9482, depFile);
		    
		// The offset is the same 13 used for BEGIN INSTALL; here it covers "BEGIN REMOVE" plus the
		// one character that follows it.
		depStr = depStr.substring(beginPos + 13, endPos);
		depStr = depStr.trim();

		StringTokenizer token = new StringTokenizer(depStr, ";");
		Statement stmt = myConn.createStatement();
		String query = null;

		// Only drop and revoke statements are accepted, in all-lower or all-upper case; anything
		// else raises -9493 and stops the undeploy.
		while (token.hasMoreTokens()) {
		    try {
			query = token.nextToken().trim();
			query = query + ";";
			if (!query.startsWith("drop") && !query.startsWith("DROP") &&
				!query.startsWith("revoke") && !query.startsWith("REVOKE")) {
			    System.out.println("Unsupported command from deployment descriptor: " + query);
			    throw GenErr.sqle(-9493, query);
			}
			stmt.execute(query);
			stmt.close();
			stmt = myConn.createStatement();
		    }
		    catch (SQLException sqle) {
			System.out.println("COMMAND EXECUTION FAILURE: The following " +
				"exception occurred when executing the SQL statement \"" + 
				query + "\" in deployment descriptor file " + depFile + ": " + sqle.toString());
			throw sqle;
		    }
		}
		depIn.close();
		byteOut.close();
		stmt.close();
	    }
	    zipObj.close();
	    inStream.close();
	    ir.close();
	    bufRead.close();
	} 
	catch (EOFException eofe) { 
	}
	catch (ZipException ze) {
	    throw GenErr.sqle(-9481, ze.toString());
	}
	catch (IOException ioe) {
	    throw GenErr.sqle(-9481, ioe.toString());
	}
	
	// Runs after the descriptor statements, so routines dropped by them no longer count as
	// references.
	checkJarReferencesBeforeRemoval(myConn, fullJarName, null, REMOVE);

	// With REMOVE, this also deletes the temp file rebuilt above.
	removeJarFromDatabase(myConn, fullJarName, REMOVE);

	myConn.close();
    }

    public static synchronized void alterJavaPath(String jarName, String path) throws SQLException {
	System.out.println("Alter java path to path string " + path + " for jar " + jarName + "...");

	// The literal string "NULL" selects a path entry that belongs to no jar. The arrays then stay
	// null, and getConnDbUser skips the name lookup.
	String[] dbName = null;
	String[] userName = null;
	Connection myConn = null;

	if (!jarName.equals("NULL")) {
		dbName = new String[1];
		userName = new String[1];
	}
	myConn = getConnDbUser(dbName, userName);
	if (((IfxDirectConnection)myConn).getDatabaseType() == 1)
	    ((IfxDirectConnection)myConn).setForcedSendCommit(false);

	String fullJarName = jarName;

	if (!jarName.equals("NULL")) {
		fullJarName = setThreePartJarName(dbName[0], userName[0], jarName, JarHandler.VERIFY);
		checkJarExistence(myConn, fullJarName);
	}

	// When the jar name is "NULL", that string itself becomes the row key in alter_java_paths.
	addOrAlterPath(myConn, fullJarName, path);

	myConn.close();
    }

    /**
     * Records a mapping from a SQL type name to a Java external name in 'sqlj'.udtextnames,
     * creating the table on first use. The type must be known to the server unless it is a set,
     * list or multiset constructor.
     */
    public static synchronized void setUDTExternalName(String sqlName, String externalName) throws SQLException 
    {
	System.out.println("Setting UDT external name as " + externalName + " for type " + sqlName + "...");

	Connection myConn = DriverManager.getConnection(JarHandler.ConnURL);

	Statement stmt = myConn.createStatement();
	IfxDirectConnection idc = (IfxDirectConnection)myConn;

	// Collection types (set, list, multiset) are recognized by their constructor name.
	StringTokenizer token = new StringTokenizer(sqlName,"(",false);
	int numTokens = token.countTokens();
	boolean complextype = false;
	String type;
	// For example, "set(integer not null)" splits into "set" and "integer not null)", so the
	// stored name becomes "set". A name without "(" is one token and is looked up as a type.
	if (numTokens > 1)
	    if (token.hasMoreTokens()) {
		type = token.nextToken().trim();
		if (type.equals("set") || type.equals("list") || type.equals("multiset")) {
		    complextype = true;
		    sqlName = type;
		}
	    }

	// A gettypebyname result of 0 means the name is not accepted, and -9483 is raised.
	if (!complextype && idc.gettypebyname(null, sqlName.toLowerCase()) == 0) {
	    System.out.println("ERROR: " + sqlName + " is not a recognized type.");
	    throw GenErr.sqle(-9483, sqlName);
	}

        // A jar prefix is qualified without verification, for example "myjar:pkg.Point" becomes
        // "stores.joe.myjar:pkg.Point".
        externalName = qualifyExternalName(externalName, myConn);

	try {
	    // The insert is attempted first; only the -206 case below falls through to table creation,
	    // and every other error propagates.
	    insertExternalName(myConn, sqlName.toLowerCase(), externalName);
	    stmt.close();
	    myConn.close();
	    return;
	}
	catch (SQLException e) {
	    // -206: the table does not exist yet, so create it below
	    boolean OK = ((e.getErrorCode() == -206) && e.getSQLState().equals("42000"));
	    if (! OK)
		throw e;
	}   

	// The unique constraint makes a second mapping for the same type name fail on insert.
	stmt.execute("create table 'sqlj'.udtextnames(sqlname varchar(255) unique, externalname varchar(255))");
	stmt.execute("grant select on 'sqlj'.udtextnames to public as 'sqlj'");

	// Retried once after the table exists; a failure here propagates.
	insertExternalName(myConn, sqlName.toLowerCase(), externalName);
	stmt.close();

	myConn.close();
    }

    /**
     * Names are stored exactly as given; callers pass the type name already lower-cased.
     */
    private static void insertExternalName(Connection myConn, String sqlName, String externalName) throws SQLException
    {
	PreparedStatement prep = myConn.prepareStatement("insert into 'sqlj'.udtextnames values(?, ?)");
	prep.setString(1, sqlName);
	prep.setString(2, externalName);
	prep.executeUpdate();
	prep.close();
    }

    /**
     * Deletes the mapping if the table exists. It then always sets the UDT cache clean flag, which
     * raises -9300 on a -1 result even when no row was deleted.
     */
    public static synchronized void unsetUDTExternalName(String sqlName) throws SQLException 
    {
	System.out.println("UnSetting UDT external name for type " + sqlName + "...");

	Connection myConn = DriverManager.getConnection(JarHandler.ConnURL);

	Statement stmt = myConn.createStatement();	

	ResultSet rs = stmt.executeQuery("select tabname from 'informix'.systables where tabname = 'udtextnames' and owner = 'sqlj'");
	boolean tableExists = rs.next();
	rs.close();
	stmt.close();

	// A missing table means there is nothing to delete and is not an error.
	if (tableExists) {
	    PreparedStatement prep = myConn.prepareStatement("delete from 'sqlj'.udtextnames where sqlname = ?");
	    prep.setString(1, sqlName.toLowerCase());
	    prep.executeUpdate();
	    prep.close();
	}

	myConn.close();

        if (UDRLMInfo.setUDTCacheCleanFlag(UDRDBAContextImpl.javaLangHandle) == -1)
        {
            throw GenErr.sqle(-9300, sqlName);
        }      
    }

    /**
     * Creates input and output support functions and casts for four transfer formats, after
     * checking that the type exists.
     */
    public static synchronized void registerJUDTfuncs(String sqlName) throws SQLException {
	System.out.println("Registering UDT support functions for type " + sqlName + "...");

	Connection myConn = DriverManager.getConnection(JarHandler.ConnURL);

	Statement stmt = myConn.createStatement();
	IfxDirectConnection idc = (IfxDirectConnection)myConn;

	if (idc.gettypebyname(null, sqlName.toLowerCase()) == 0) {
	    System.out.println("ERROR: " + sqlName + " is not a recognized type.");
	    throw GenErr.sqle(-9483, sqlName);
	}

	String sqlNameLower = sqlName.toLowerCase();

	// Each call issues six statements, and the first failure stops the sequence with the earlier
	// objects already created.
	registerInOutFuncs(stmt, sqlNameLower, "LVARCHAR");
	registerInOutFuncs(stmt, sqlNameLower, "SENDRECV");
	registerInOutFuncs(stmt, sqlNameLower, "IMPEXP");
	registerInOutFuncs(stmt, sqlNameLower, "IMPEXPBIN");

	stmt.close();
	myConn.close();
    }

    /**
     * For format LVARCHAR and type point, this creates IfxJavaLVARCHARIn_point(LVARCHAR) returning
     * point, and IfxJavaLVARCHAROut_point(point) returning LVARCHAR, each granted to public.
     */
    private static void registerInOutFuncs(Statement stmt, String sqlName, String format) throws SQLException {
	stmt.executeUpdate("create function IfxJava" + format + "In_" + sqlName.toLowerCase() + 
		"(" + format + ") returns " + sqlName.toLowerCase() + 
		" external name " + "'com.informix.jdbc.IfxDataPointer.IfxDataInput" + "(java.lang.Object)' language java");

	// The input direction gets an implicit cast, while the output direction below gets only an
	// explicit cast.
	stmt.executeUpdate("create implicit cast (" + format + " as " + sqlName.toLowerCase() + 
		" with IfxJava" + format + "In_" + sqlName.toLowerCase() + ")" );

	stmt.executeUpdate("grant execute on function IfxJava" + format + "In_" + sqlName.toLowerCase() + " to public");

	stmt.executeUpdate("create function IfxJava" + format + "Out_" + sqlName.toLowerCase() + 
		"(" + sqlName.toLowerCase() + ") returns " + format + 
		" external name " + "'com.informix.jdbc.IfxDataPointer.IfxDataOutput" + "(java.sql.SQLData)' language java not variant");

	stmt.executeUpdate("create explicit cast (" + sqlName.toLowerCase() + " as " + format + 
		" with IfxJava" + format + "Out_" + sqlName.toLowerCase() + ")");

	stmt.executeUpdate("grant execute on function IfxJava" + format + "Out_" + sqlName.toLowerCase() + " to public");
    }

    /**
     * Undoes registerJUDTfuncs for the same four formats, tolerating objects that are already
     * gone.
     */
    public static synchronized void unregisterJUDTfuncs(String sqlName) throws SQLException {
	System.out.println("Unregistering UDT support functions for type " + sqlName + "...");

	Connection myConn = DriverManager.getConnection(JarHandler.ConnURL);

	Statement stmt = myConn.createStatement();
	IfxDirectConnection idc = (IfxDirectConnection)myConn;

	if (idc.gettypebyname(null, sqlName.toLowerCase()) == 0) {
	    System.out.println("ERROR: " + sqlName + " is not a recognized type.");
	    throw GenErr.sqle(-9483, sqlName);
	}

	String sqlNameLower = sqlName.toLowerCase();

	unregisterInOutFuncs(stmt, sqlNameLower, "LVARCHAR");
	unregisterInOutFuncs(stmt, sqlNameLower, "SENDRECV");
	unregisterInOutFuncs(stmt, sqlNameLower, "IMPEXP");
	unregisterInOutFuncs(stmt, sqlNameLower, "IMPEXPBIN");

	stmt.close();
	myConn.close();
    }

    /**
     * Each cast is dropped before the function it uses.
     */
    private static void unregisterInOutFuncs(Statement stmt, String sqlName, String format) throws SQLException {
	dropCast(stmt, format, sqlName);
	dropFunction(stmt, "IfxJava" + format + "In_" + sqlName);
	dropCast(stmt, sqlName, format);
	dropFunction(stmt, "IfxJava" + format + "Out_" + sqlName);
    }

    /**
     * Error -9634 is ignored; any other failure is rethrown.
     */
    private static void dropCast(Statement stmt, String from, String to) throws SQLException {
	try {
	    stmt.executeUpdate("drop cast (" + from + " as " + to + ")");
	} catch (SQLException e) {
	    if (e.getErrorCode() != -9634)
		throw e;
	}
    }
    
    /**
     * Error -674 is ignored so that partly registered types can still be cleaned up; other errors
     * propagate.
     */
    private static void dropFunction(Statement stmt, String signature) throws SQLException {
	try {
	    stmt.executeUpdate("drop function " + signature);
	} catch (SQLException e) {
	    if (e.getErrorCode() != -674)
		throw e;
	}
    }
    
    /**
     * Opens a new direct connection, which the caller must close.
     */
    private static Connection getConnDbUser(String[] db, String[] user) throws SQLException
    {
	Connection myConn = null;

        myConn = DriverManager.getConnection(JarHandler.ConnURL);
	// Null arrays skip the name lookups entirely, as alterJavaPath does for "NULL".
	if (db != null && user != null) {
	    db[0] = ((IfxConnection)myConn).getDbName();
	    user[0] = myConn.getMetaData().getUserName();
	}
	return myConn;
    }

    /**
     * Builds a database.user.jar name from a name with one, two or three dot-separated parts. Zero
     * parts or more than three give null.
     */
    static String setThreePartJarName(String dbName, String userName, String
                                      jarName, boolean check)
        throws SQLException
    {
	StringTokenizer tokens = new StringTokenizer(jarName, ".", false);

	int numTokens = tokens.countTokens();
	String fullJarName = null;
	// Parts are counted on dots only, so a jar id that itself contains a dot counts as an extra
	// part.
	switch (numTokens) {
		case 1:		// jarName has only one part
			fullJarName = dbName + "." + userName + "." + jarName;
			break;
		case 2:		// jarName has two parts - the first part is a user name
			// The user comparison ignores case, but the caller's spelling is kept in the result,
			// for example "JOE.myjar" becomes "stores.JOE.myjar".
			if (check) {
			    String user = tokens.nextToken();
			    if (!user.toLowerCase().equals(userName.toLowerCase())) {
				System.out.println("Invalid jar name. Must use current user name.");
			        throw GenErr.sqle(-9484);
			    }
			}
			// Without check, any first part is accepted as the user.
			fullJarName = dbName + "." + jarName;
			break;
		case 3:		// jarName has three parts - should have database
				// and user names that match the current connection
			if (!check)
				return(jarName);
		    	// With check, both the database and the user must match, ignoring case, or -9484
		    	// is raised; the name is then returned unchanged.
		    	String db = tokens.nextToken();
			String user = tokens.nextToken();
			if (db.toLowerCase().equals(dbName.toLowerCase()) && 
				user.toLowerCase().equals(userName.toLowerCase()))
			    fullJarName = jarName;
			else {
			    System.out.println("Invalid jar name. Must use current database and user names.");
			    throw GenErr.sqle(-9484);
			}
			break;
		// Falls through to return null.
		default:
			break;
	}
	return(fullJarName);
    }

    /**
     * Creates the retained_jars table on first use. Otherwise it raises -9485 when the full name
     * is already stored.
     */
    private static void checkRetainedJars(String fullJarName, Connection myConn) throws SQLException
    {
	Statement stmt = myConn.createStatement();
	ResultSet rs = stmt.executeQuery("select tabname from 'informix'.systables where " + 
			"tabname = 'retained_jars' and owner = 'sqlj'");
	boolean tableExists = rs.next();

	rs.close();
	stmt.close();

	stmt = myConn.createStatement();
	if (!tableExists)
	    stmt.execute("create table 'sqlj'.retained_jars(jarname varchar(255) not null unique, jardata Blob)");
	else {
	    PreparedStatement prep = myConn.prepareStatement("select jarname from 'sqlj'.retained_jars where jarname = ?");
	    prep.setString(1, fullJarName);
	    rs = prep.executeQuery();
	    // The name column is unique, and this check reports a duplicate before any download
	    // happens.
	    if (rs.next())
	    	throw GenErr.sqle(-9485, fullJarName);
    	    rs.close();
	    prep.close();
	}
	stmt.close();
    }

    /**
     * Copies the jar at the URL into getJarTmpPath plus the name with a .jar suffix, then checks
     * that the copy opens as a zip. Any failure deletes the copy and raises -9486, -9498 or -9481.
     */
    private static File downloadJarFromURL(String urlVal, String jarName) throws SQLException
    {
	File fileObj = null;

	URL URLObj = null;
	String url = urlVal;
	
	// Need to ensure that any environment variables referenced in file protocol URLS are translated
	int idx = 0, idx2 = -1;
	String envVar = null;
	// Only the first "$" is expanded, and only when a "/" follows it. For example,
	// "file:$JARS/a.jar" with JARS set to /opt/j becomes "file:/opt/j/a.jar".
	if (urlVal.startsWith("file") && (idx = urlVal.indexOf("$")) > -1) { 
		if ((idx2 = urlVal.indexOf('/', idx)) > -1)
			envVar = urlVal.substring(idx + 1, idx2);
		if (envVar != null) {
			String first = urlVal.substring(0, idx);
			String last = urlVal.substring(idx2, urlVal.length());
			String envVal = getEnv(envVar);
			url = first + envVal + last;
		}
	}

	if (url.startsWith("file")) {
	    	String name = url.substring(url.indexOf("/") + 1);
	    	File Obj = new File(name);
	    	if (Obj.exists() && Obj.canRead()) {
		    	try { URLObj = new URL("file", null, name); }
		   	catch (MalformedURLException mue) {
			System.out.println(mue.toString());
			throw GenErr.sqle(-9486);
		    }
		}
	}

	// Otherwise the whole string is parsed as a URL; a malformed one raises -9486.
	try { if (URLObj == null) 
		URLObj = new URL(url); 
	}
	catch (MalformedURLException mue) {
	    System.out.println(mue.toString());
	    throw GenErr.sqle(-9486);
	}

	try {
		InputStream inStream = URLObj.openStream();
		String fullJarName = jarName;
		// The .jar suffix is added only when missing, matching the paths that removal and undeploy
		// compute.
		if (!jarName.endsWith(".jar"))
	    		fullJarName = jarName.concat(".jar");

		String fileName = getJarTmpPath() + fullJarName;
		fileObj = new File(fileName);
		FileOutputStream Out = new FileOutputStream(fileObj);	

		byte[] buf = new byte[512];
		int count = 0;
		// Copies in 512-byte chunks until read returns zero or -1.
		while ((count = inStream.read(buf)) > 0)
		    Out.write(buf, 0, count);

		Out.close();
		inStream.close();
	}
	catch (FileNotFoundException fnfe) {
	    throw GenErr.sqle(-9498, fnfe.toString());
	}
	catch (IOException ioe) {
	    if (fileObj != null)
		fileObj.delete();	// a partial download is not the jar
	    throw GenErr.sqle(-9481, ioe.toString());
	}

	// verify that our downloaded data is really a zip!
	try {
	    // Opening and closing the file as a zip is the only content check; a non-zip download is
	    // deleted.
	    ZipFile z = new ZipFile(fileObj);
	    z.close();
        }
        catch (ZipException ze) {
	    fileObj.delete();
    	    throw GenErr.sqle(-9486);
	}
        catch (IOException ioe) {
	    fileObj.delete();
	    throw GenErr.sqle(-9486);
    	}

	return fileObj;
    }

    /**
     * Writes the file into a new smart large object and inserts it, with the jar name, as a
     * retained_jars row. Any failure deletes the temp file before propagating.
     */
    private static void installJarData(Connection myConn, File fileObj, String fullJarName) throws SQLException 
    {
	try {
	    InputStream inStream = new FileInputStream(fileObj);
	    
	    	PreparedStatement prep = myConn.prepareStatement("insert into 'sqlj'.retained_jars values(?, ?)");

	    	IfxLobDescriptor loDesc = new IfxLobDescriptor(myConn);
	    	loDesc.setCreateFlags(1);
	    	IfxLocator loPtr = new IfxLocator();
	    	IfxSmartBlob smb = new IfxSmartBlob(myConn);
	    	int loFd = smb.IfxLoCreate(loDesc, 8, loPtr);
	    	// The whole file is written in one call, with its length cast to int.
	    	smb.IfxLoWrite(loFd, inStream, (int)fileObj.length());
	    	smb.IfxLoClose(loFd);
	    	// The row stores a blob built from the locator filled in by IfxLoCreate.
	    	Blob blb = new IfxBblob(loPtr);

	    	prep.setString(1, fullJarName);
	    	prep.setBlob(2, blb);
	    	prep.executeUpdate();

	    	prep.close();    

		inStream.close();
	}
	catch (FileNotFoundException fnfe) {
	    fileObj.delete();
	    throw GenErr.sqle(-9481, fnfe.toString());
	}
	catch (IOException ioe) {
	    fileObj.delete();
	    throw GenErr.sqle(-9481, ioe.toString());
	}
	catch (SQLException sqle) {
	    // The temp file is also deleted when the SQL insert fails, for example on a duplicate
	    // name.
	    fileObj.delete();
	    throw sqle;
	}
    }

    /**
     * A missing retained_jars table and a missing row both raise -9487.
     */
    static void checkJarExistence(Connection myConn, String fullJarName) throws SQLException
    {
	Statement stmt = myConn.createStatement();
	ResultSet rs = stmt.executeQuery("select tabname from 'informix'.systables where " +
			"tabname = 'retained_jars' and owner = 'sqlj'");
	boolean tabExists = rs.next();
	rs.close();
	stmt.close();

	if (!tabExists)
	    throw GenErr.sqle(-9487, fullJarName);

	PreparedStatement prep = myConn.prepareStatement("select jarname from 'sqlj'.retained_jars where jarname = ?");
	prep.setString(1, fullJarName);
	rs = prep.executeQuery();
	boolean jarExists = rs.next();
	rs.close();
	prep.close();

	if (!jarExists)
	       throw GenErr.sqle(-9487, fullJarName);
    }
    
    /**
     * Scans the external names of the routines selected by langid. A name counts as referring to
     * the jar when the text before ":" equals the full name or its last dotted part. REMOVE then
     * fails with -9488. REPLACE instead requires the routine's class to be in the new jar.
     */
    private static void checkJarReferencesBeforeRemoval(Connection myConn,
                                                        String fullJarName,
                                                        ZipFile jarFile,
                                                        int caller)
        throws SQLException
    {
	Statement stmt = myConn.createStatement();
	ResultSet rs = stmt.executeQuery("select externalname from 'informix'.sysprocedures " +
			"where langid = 3");
	String jar = null;
	while (rs.next()) {
	    String ext = rs.getString("externalname");
	    // External names without ":" are ignored.
	    int pos = ext.indexOf(":");
	    if (pos != -1) {
	    	jar = ext.substring(0, pos);
	    	// For "stores.joe.myjar", jarID is "myjar", so routines naming the jar by its short id
	    	// also count.
	    	String jarID = fullJarName.substring(fullJarName.lastIndexOf('.') + 1, fullJarName.length());

	    	if (jar.equals(jarID) || jar.equals(fullJarName)) {
				if (caller == REMOVE)  // in this case only, throw the exception
					throw GenErr.sqle(-9488);
				else if (caller == REPLACE) {
		    			// Without a parameter list, the class and method run to the end of the
		    			// string.
		    			int parenPos = ext.indexOf("(");
					if (parenPos == -1)
		    				parenPos = ext.length();
					String className = ext.substring(pos + 1, parenPos);
					// For "stores.joe.myjar:pkg.Util.f(int)", this gives "pkg.Util.f", which the
					// next step trims to "pkg.Util".
					className = className.substring(0, className.lastIndexOf("."));
					// For example, "pkg.Util" becomes the entry name "pkg/Util.class"; a missing
					// entry raises -9489.
					className = className.replace('.', '/') + ".class";
					ZipEntry entry = jarFile.getEntry(className);
					if (entry == null)
		    				throw GenErr.sqle(-9489, className);
				}
		}
	    }
	}
	rs.close();
	stmt.close();    
    }

    /**
     * Deletes the jar's row and any alter_java_paths row. It then drops the jarMap entry on
     * Windows, or sets the remove flag with the caller code elsewhere, where -1 raises -9301.
     */
    private static void removeJarFromDatabase(Connection myConn, String fullJarName, int caller) 
	throws SQLException
    {
	PreparedStatement prep = myConn.prepareStatement("delete from 'sqlj'.retained_jars where jarname = ?");
	prep.setString(1, fullJarName);
	prep.executeUpdate();
	prep.close();

	Statement stmt = myConn.createStatement();
	ResultSet rs = stmt.executeQuery("select tabname from 'informix'.systables where " +
			"tabname = 'alter_java_paths' and owner = 'sqlj'");
	boolean tableExists = rs.next();
	rs.close();
	stmt.close();

	// alter_java_paths exists only after a path has been set, so its absence is not an error.
	if (tableExists) {
	    prep = myConn.prepareStatement("delete from 'sqlj'.alter_java_paths where jarname = ?");
	    prep.setString(1, fullJarName);
	    prep.executeUpdate();
	    prep.close();
	}

	if (IsWindows) {
		mgr.jarMap.remove(fullJarName);
	}
	else if (UDRLMInfo.setJarRemoveFlag(fullJarName, UDRDBAContextImpl.javaLangHandle, caller) == -1) {
		throw GenErr.sqle(-9301, fullJarName);
	}


	// Only REMOVE deletes the temp copy; REPLACE still needs it for the new insert.
	if (caller == REMOVE) {
	    File fileObj = new File(getJarTmpPath() + fullJarName + ".jar");
	    if (fileObj != null)
		fileObj.delete();
	}
    }
    
    /**
     * Raises -9490 when the manifest entry is absent; the caller must close the returned stream.
     */
    private static InputStream getManifestInputStream(ZipFile zipObj, String jarName) throws SQLException
    {
	ZipEntry entry = zipObj.getEntry("META-INF/MANIFEST.MF");
	if (entry == null) {
		System.out.println("ERROR:No deployment descriptors processed. Jar " + jarName + " has no manifest file.");
		throw GenErr.sqle(-9490, jarName);
	}

	try {
		return zipObj.getInputStream(entry);
	}
	catch (IOException ioe) {
	    throw GenErr.sqle(-9481, ioe.toString());
	}
    }

    /**
     * Creates alter_java_paths on first use, then updates the row for the jar or inserts a new
     * one. Before an update, it passes the new path to the loaded class loader on Windows or sets
     * the new-path flag elsewhere.
     */
    private static void addOrAlterPath(Connection myConn, String fullJarName, String path)
    throws SQLException
    {
	Statement stmt = myConn.createStatement();
	ResultSet rs = stmt.executeQuery("select tabname from 'informix'.systables where " +
			"tabname = 'alter_java_paths' and owner = 'sqlj'");
	boolean tableExists = rs.next();
	rs.close();
	stmt.close();

	// A table created just now has no rows, so the path is always inserted.
	if (!tableExists) {
	    stmt = myConn.createStatement();
	    stmt.execute("create table 'sqlj'.alter_java_paths(jarname varchar(255) not null unique, jarpath varchar(255) not null)");
	    stmt.close();
	}

	boolean newEntry = true;
	String query = null;
	PreparedStatement prep = null;

	// newEntry starts true, so only an existing table is searched for a row.
	if (tableExists) {
	    prep = myConn.prepareStatement("select jarname from 'sqlj'.alter_java_paths where jarname = ?");
	    prep.setString(1, fullJarName);
	    rs = prep.executeQuery();
	    newEntry = !(rs.next());
	    rs.close();
	    prep.close();

	    if (!newEntry) {
	    	query = "update 'sqlj'.alter_java_paths set jarpath = ? where jarname = ?;";
		// On Windows, a loader already in jarMap gets the new path directly; without one, nothing
		// is signalled.
		if (IsWindows) {
		    	JVPClassLoader l = (JVPClassLoader)mgr.jarMap.get(fullJarName);
		    	if (l != null)
		    		l.jarPath = path;
		}
		else {
			// The flag is set before the update runs, and a -1 result raises -9302 without
			// updating the row.
			if (UDRLMInfo.setNewPathFlag(fullJarName, UDRDBAContextImpl.javaLangHandle) == -1) {
				throw GenErr.sqle(-9302, fullJarName);
			}
		}
	    }
	}

	// both statements take the path first and the jar name second
	if (newEntry)
	    query = "insert into 'sqlj'.alter_java_paths(jarpath, jarname) values(?, ?)";

	// Both the update and the insert bind the path first and the jar name second.
	prep = myConn.prepareStatement(query);
	prep.setString(1, path);
	prep.setString(2, fullJarName);
	prep.executeUpdate();
	prep.close();
    }

    /**
     * Native lookup that returns a pointer to the value and stores its length in len[0]; the
     * String overload wraps it.
     */
    private static native long getEnv(String envVar, int[] len);

    /**
     * Replaces the "thisjar" prefix of a quoted external name with the full jar name. For example,
     * "external name 'thisjar:pkg.C.f()'" becomes "external name 'stores.joe.myjar:pkg.C.f()'". A
     * query without that form is returned unchanged.
     */
    private static String replaceThisjar(String query, String fullJarName)
    {
	// Only all-lower or all-upper "external name" is recognised.
	int extNameIndex = query.indexOf("external name");
	if (extNameIndex == -1)
	    extNameIndex = query.indexOf("EXTERNAL NAME");
	if (extNameIndex == -1)
	    return query;

	int quoteIndex = -1;
	// A double quote after the keyword is preferred; a single quote is searched for only when no
	// double quote follows.
	if ((quoteIndex = query.indexOf('"', extNameIndex)) == -1) 
	    if ((quoteIndex = query.indexOf('\'', extNameIndex)) == -1) 
		return query;

	// The prefix must come directly after the opening quote.
	if (!query.startsWith("thisjar:",quoteIndex + 1))
	    return query;

	// The result keeps the quote and everything from the first ":" after it, so only the text
	// between them is replaced.
	String qFirstPart = query.substring(0, quoteIndex + 1);
	String qSecondPart = query.substring(query.indexOf(':', quoteIndex));

	return qFirstPart + fullJarName + qSecondPart;
    }

    /**
     * Returns null when the native pointer is 0, otherwise the copied bytes decoded with the
     * platform default charset.
     */
    static String getEnv(String envVar) {
	int [] len = new int[1];
	long envValPtr = getEnv(envVar, len);
	// The buffer size comes from the length that the native call reported.
	byte[] buf = new byte[len[0]];
	String envVal = null;

	if (envValPtr != 0) {
	    UDREnvImpl.copyCString(envValPtr, buf);
            envVal = new String(buf);
        }
 
	return envVal;
    }

    /**
     * Chooses JAR_TEMP_PATH plus a separator, else INFORMIXDIR/tmp/, else /tmp/. The result is
     * cached, so later changes to the environment are not seen. For example, INFORMIXDIR=/opt/ids
     * gives "/opt/ids/tmp/".
     */
    static String getJarTmpPath() {
    	String informixdir = null;

    	// Once cached, the value is returned without another environment lookup.
    	if (jarTmpPathVal != null) {
            return jarTmpPathVal;
    	}

    	jarTmpPathVal = getEnv(jarTmpPath);
    	informixdir = getEnv("INFORMIXDIR");

    	// A separator is always appended, so callers concatenate file names directly.
    	if (jarTmpPathVal != null) {
		jarTmpPathVal = jarTmpPathVal + getSlashType();
    	}
    	else if (informixdir != null) {
		jarTmpPathVal = informixdir + getSlashType() + "tmp" + getSlashType();
    	}
    	else {
		jarTmpPathVal = getSlashType() + "tmp" + getSlashType();
    	}

    	return jarTmpPathVal;
    }

    /**
     * The separator is chosen once from IsWindows; if first called before an install has set
     * IsWindows, it stays "/".
     */
    private static String getSlashType() {
	if (slashType != null) {
		return slashType;
	}

	if (IsWindows) {
		slashType = BACKSLASH;
	}
	else {
		slashType = FORWSLASH;
	}

	return slashType;
    }

    /* Moves every retained jar to the current database name. */
    public static void renameInstalledJars() throws SQLException {
    	String jarName          = null;
    	String userPlusId       = null;
    	String newJarName       = null;
    	JVPClassLoader loader   = null;
    	String tmpPath          = null;
    	String oldFileName      = null;
    	File oldFileObj         = null;
    	String extName          = null;
    	String latter           = null;
    	String dbName[]         = new String[1];
    	String userName[]       = new String[1];

    	// Each stored jar name gets the current connection's database as its first part. The jar's
    	// loader in jarMap, its temp file, the global list entry and every external name that uses
    	// it are changed to match.
    	Connection myConn = getConnDbUser(dbName, userName);
	Statement stmt = myConn.createStatement();
	ResultSet rs = stmt.executeQuery("select jarname from 'sqlj'.retained_jars");

	// The manager comes from UDRDBAContextImpl, not from the static mgr field.
	UDRDBAManagerImpl udrmgr = (UDRDBAManagerImpl)UDRDBAContextImpl.udrDBAManager;
	// Separate statements for the updates and the external name lookup.
	PreparedStatement jarupdtstmt = myConn.prepareStatement("update 'sqlj'.retained_jars set jarname = ? where jarname = ?");
	PreparedStatement extupdtstmt = myConn.prepareStatement("update 'informix'.sysprocedures set externalname = ? where externalname = ?");
	PreparedStatement extstmt = myConn.prepareStatement("select externalname from 'informix'.sysprocedures "
		+ "where langid = 3 and externalname like ?");
	ResultSet extrs = null;

	while (rs.next()) {
		jarName = rs.getString(1);
		// keep everything from the first dot on and replace the database part
		userPlusId = jarName.substring(jarName.indexOf("."), jarName.length());
		// For example, "olddb.joe.myjar" in database newdb becomes "newdb.joe.myjar".
		newJarName = dbName[0] + userPlusId;

		jarupdtstmt.setString(1, newJarName);
		jarupdtstmt.setString(2, jarName);
		jarupdtstmt.executeUpdate();

		// A loaded class loader is renamed and re-keyed in jarMap so lookups by the new name find
		// it.
		loader = (JVPClassLoader)udrmgr.jarMap.get(jarName);
		if (loader != null) {
			loader.setJarName(newJarName);
			udrmgr.jarMap.remove(jarName);
			udrmgr.jarMap.put(newJarName, loader);
		}

		// Only an existing temp copy is renamed; a missing one is left for undeploy to rebuild
		// from the blob.
		tmpPath = JarHandler.getJarTmpPath();
		oldFileName = tmpPath + jarName + ".jar";
		oldFileObj = new File(oldFileName);
		if (oldFileObj != null && oldFileObj.exists())
			oldFileObj.renameTo(new File(tmpPath + newJarName + ".jar"));

		// The global list is updated only off Windows; a -1 result raises -9481.
		if (!IsWindows && UDRLMInfo.renameJarInList(jarName, newJarName, UDRDBAContextImpl.javaLangHandle) == -1)
    			throw GenErr.sqle(-9481, " Error renaming jar in global JVP list.");

		// Now fixup sysprocedures external names using this jarname.
		extstmt.setString(1, jarName + ":%");
		// Matches external names that begin with the old jar name followed by ":".
		extrs = extstmt.executeQuery();
		while (extrs.next()) {
			extName = extrs.getString(1);
			// Everything from the ":" on is kept, for example "olddb.joe.myjar:pkg.C.f()" becomes
			// "newdb.joe.myjar:pkg.C.f()".
			latter = extName.substring(extName.indexOf(":"), extName.length());
			extupdtstmt.setString(1, newJarName + latter);
			extupdtstmt.setString(2, extName);
			extupdtstmt.executeUpdate();
		}
    	}
	if (extrs != null)
		extrs.close();
	extstmt.close();
	extupdtstmt.close();
	jarupdtstmt.close();
	rs.close();
	stmt.close();
	myConn.close();
    }    

    /**
     * A null name is ignored; a missing file is left as it is.
     */
    public static void removeTempFile(String fileName) {
    	if (fileName != null) {
    		File fileObj = new File(fileName);
       		if (fileObj != null)
    			fileObj.delete();
	}
    }
	
    /**
     * Qualifies only the part before ":" with NO_VERIFY, so a two-part prefix gains the current
     * database and a three-part one is kept as written. A name without ":" is returned unchanged.
     */
    private static String qualifyExternalName(String externalName, Connection myConn)
	throws SQLException
    {
    	int pos = externalName.indexOf(":");
	if (pos != -1) {
	    String jarName = externalName.substring(0, pos);
	    String className = externalName.substring(pos + 1);
	    jarName = JarHandler.setThreePartJarName(
		        ((IfxConnection)myConn).getDbName(), 
			myConn.getMetaData().getUserName(),
			jarName,
                        JarHandler.NO_VERIFY);
	    externalName = jarName + ":" + className;
    	}
	return externalName;
    }
    
}
