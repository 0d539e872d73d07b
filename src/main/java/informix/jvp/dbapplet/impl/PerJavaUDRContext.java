/*
 * Holds the state of one Java UDR: its identity, module name, a UDREnv built from the native
 * lminfo handle, and the database and user names copied out of that handle when it is built. The
 * parameter manager that runs the method is not made in the constructor; the first invokeUDR loads
 * the UDR class through initDBApplet, then creates it, and later calls reuse it. Any failure while
 * building the object is logged and rethrown as SQL error -9441.
 */
package informix.jvp.dbapplet.impl;

import com.informix.udr.UDREnv;

import informix.jvp.JVP;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class PerJavaUDRContext {
    private String   IDName;
    private String   moduleName = null;
    private long     lminfo;
    private DBAMonitorImpl dbaMonitor;
    public  boolean  noJdbcConn = false;
    String           database, user;


     /* Stash per-UDR refernece entity */
    private SQLJParamImpl paramMgr;
    /* Stash per-UDR UDREnv entity */
    private UDREnvImpl udrEnv;

    public UDREnv getUDREnv () {
	return udrEnv;
    }

    public SQLJParamImpl getParamMgr () {
	return paramMgr; 
    }

    public String getModuleName() {
	return moduleName;
    }

    public void setModuleName(String newName) {
	moduleName = newName;
    }

    public void cleanup () {
    }

    public PerJavaUDRContext (String ident, String curModule,
				DBAMonitorImpl dbad, long linfo) 
	throws SQLException {
	try {
	    IDName = ident;
	    lminfo = linfo;
	    dbaMonitor = dbad;
	    paramMgr = null;
	    udrEnv = new UDREnvImpl (lminfo);
	    moduleName = curModule;
	    // copyCString fills this buffer from the native C string and returns the byte count, so
	    // the String keeps only those bytes; the same buffer is reused for the user name.
	    byte[] buf = new byte[UDREnvImpl.IDENTSIZE+1];
	    int len = UDREnvImpl.copyCString (UDRLMInfo.getCurrentDatabase(linfo), buf);
	    database = new String(buf, 0, len);
	    len = UDREnvImpl.copyCString (UDRLMInfo.getCurrentUser(linfo), buf);
	    user = new String(buf, 0, len);
	    noJdbcConn = UDRLMInfo.isSolano(linfo);
	} catch (Exception e) { 
	    JVP.log.log("Cannot create PerJavaUDRContext object " + e.toString());   
	    throw GenErr.sqle(-9441, e.toString());
	}
    }

    private void initDBApplet () throws SQLException {
	Class   dbaClass = null;
	JVP.traceable.tracePrint ("JVP.DBA.PerJavaUDRContext", 5, "initialising JAVA UDR" );
	try {
	    int pos;
	    // A colon marks a jar-qualified name; only the part before it is counted by dot-separated
	    // tokens. For example "myjar:Cls" becomes "db.usr.myjar:Cls" and "owner.myjar:Cls" becomes
	    // "db.owner.myjar:Cls", while three or more tokens are left as they are.
	    if ((pos = moduleName.indexOf(":")) != -1) {
		    // qualify the jar name with database and user where missing
		    String jarName = moduleName.substring(0, pos);
		    StringTokenizer tokens = new StringTokenizer(jarName,".", false);
		    int numTokens = tokens.countTokens();
		    switch (numTokens) {
			case 1:
			    moduleName = database + "."
				+ user + "." + moduleName;
			    break;
			case 2:
			    moduleName = database + "." + moduleName;
			    break;
			default:
			    break;
		    }
		    UDRDBAContextImpl.udrDBAManager.loadUDRClass(moduleName);
	    } else {
		// Without a colon the name is loaded as a plain class name on the current class path.
		Class.forName (moduleName);
	    }
	} catch ( ClassNotFoundException cnfe ) {
	    JVP.log.log("Error loading UDR class: " + cnfe.toString());
	    throw GenErr.sqle (-9442,
				"<" + moduleName + "> : " + cnfe.getMessage());
	}
	// Reached only after the class has loaded; on ClassNotFoundException paramMgr stays null, so
	// the next invokeUDR retries the load.
	paramMgr = new SQLJParamImpl (dbaMonitor, lminfo);

	JVP.traceable.tracePrint ("JVP.DBA.PerJavaUDRContext", 5, "returned from JAVA UDR init, declaring success");
    }

    //  -------------------------------------------
    //
    //     call the java method
    //
    //  -------------------------------------------

    public void invokeUDR ( ) throws Exception{
	// A null paramMgr means the class has not been loaded yet, so the first call pays the load
	// cost.
	if (paramMgr == null) {
	    JVP.traceable.tracePrint ("JVP.DBA.PerJavaUDRContext", 5, "lazy loading java class for this method");
	    this.initDBApplet();
	} 

	    JVP.traceable.tracePrint ("JVP.DBA.PerJavaUDRContext", 5, "Begining method invokation");
	    paramMgr.invoke (lminfo);
	    JVP.traceable.tracePrint ("JVP.DBA.PerJavaUDRContext", 5, "finish method invokation");
    }

    public String toString () {
	return "PerJAVAUDRContext" + IDName;
    }

    public long getLminfo () {
	return lminfo;
    }
}
