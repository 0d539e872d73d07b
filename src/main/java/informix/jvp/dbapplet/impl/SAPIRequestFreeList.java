package informix.jvp.dbapplet.impl;

import informix.jvp.JVP;
import informix.jvp.JVPError;

import java.sql.SQLException;
import java.util.LinkedList;

/**
 * A Class to track the free list of SAPIRequest's
 *
 * We also cache one instance per DBA thread, and use the shared LinkedList when
 * that cache can't serve
 */

public class SAPIRequestFreeList {
    LinkedList freelist;

    /**
     * Preallocates startSize requests. If one fails, the error is reported and the list keeps
     * those already made.
     */
    public SAPIRequestFreeList(int startSize) {
	try {
	    freelist = new LinkedList();
	    
	    for (int i = 0; i < startSize; i++) {
		SAPIRequestImpl req = new SAPIRequestImpl();	
		freelist.add(req);
	    }
	} catch (SQLException exce) {
	    JVPError.unexpectedException(false, exce);
	}
    }

    public SAPIRequestImpl getFromFreeList() throws SQLException {
	Thread th =Thread.currentThread();
	SAPIRequestImpl req;

	// The current thread's own cache is tried first, without the lock. It is cleared so the same
	// request cannot be handed out twice.
	if ((th instanceof DBAThreadImpl) &&
	    (null != (req = ((DBAThreadImpl)th).getSAPIReqFromThreadCache()))) {

	    ((DBAThreadImpl)th).clearSAPIReqThreadCache();
	    return req;
	}

	// else go by the "standard shared list route"

	synchronized(this) {
	    // An empty list never blocks: a fresh request is made, and the list grows only as requests
	    // are returned.
	    if (freelist.isEmpty())
		try {
		    // nothing free: make a new one
		    return new SAPIRequestImpl();
		} catch (SQLException e) {
		    JVP.log.log(" new SAPIRequestImpl failed");
		    throw e;
		}
	    else
		req = (SAPIRequestImpl)freelist.removeLast();
	    return req;
	}
    }

    public void returnToFreeList(SAPIRequestImpl req) {
	// Cleared before reuse so the next caller starts with no stale args and an OK status.
	req.clearArgs();

	// keep the instance in the thread's cache if that is empty,
	// otherwise put it back on the shared list
	Thread th = Thread.currentThread();
	if ((th instanceof DBAThreadImpl) &&
	    (((DBAThreadImpl)th).getSAPIReqFromThreadCache() == null)) {
	    	((DBAThreadImpl)th).setSAPIReqThreadCache(req);
	} else {
	    synchronized(this) {
		freelist.add(req);
	    }
	}
    }

    /**
     * Skips the thread cache and always puts the request on the shared list.
     */
    public void returnToFreeListDirectly(SAPIRequestImpl req) {
        req.clearArgs();

        synchronized(this) {
            freelist.add(req);
        }
    }
}
