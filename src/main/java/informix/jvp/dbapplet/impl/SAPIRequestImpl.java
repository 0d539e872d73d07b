/*
 * Carries one request to run an m.i library function: a function id, up to MAXARGS long arguments
 * and nine native C string buffers that the constructor allocates once through initStrings.
 * Callers fill the arguments with the set methods, which copy strings or bytes into those buffers
 * and count each call. The side that runs the call reports back through setRetData and setStatus.
 * checkQueryStatus then turns the status into an SQLException, a chained SQLWarning, or a normal
 * return. clearArgs resets the arguments and the status so that one instance can be reused for
 * many requests.
 */
package informix.jvp.dbapplet.impl;

import com.informix.jdbc.IfxDirectProtocol;

import informix.jvp.JVP;
import informix.jvp.Semaphore;
import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.SAPIRequest;
import informix.jvp.impl.SemaphoreImpl;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;

    //
    // Function / Method SAPI framework
    // This Class contains a function id that allows SAPP to run m.i library functions.
    //

public class SAPIRequestImpl implements SAPIRequest {

    /**
     * Fixes the size of args; getArgData checks indices against it, but the set methods do not, so
     * an index of 10 or more raises ArrayIndexOutOfBoundsException there.
     */
    private int		MAXARGS		= 10;
    private int		funcid;
    private int		num_args_used;
    private long	args[]; 

    /**
     * Native pointers to the C string buffers, indexed by the DBNAME..DB_LOCALE constants below;
     * strlens gives each buffer's size, so index STATEMENT (3) holds up to 2048 bytes, indices 0
     * to 2 hold 20 and the rest hold 64.
     */
    private long	strings[];

    // buffer sizes of the C strings
    private int		strlens[]	= {20, 20, 20, 2048, 64, 64, 64, 64, 64}; // static args

    /**
     * Written by setRetData and only read back by the getters; clearArgs leaves these three fields
     * unchanged.
     */
    private long	returnPointer;
    private int		res;
    private int		rowcount;
    /**
     * One of the JVP_* codes below; checkQueryStatus acts on it.
     */
    private int		sapi_req_status;

    private long	dbname_storage;

    /**
     * our function ids
     */
    public final static int  MI_EXEC			= 0 ;
    public final static int  MI_OPEN			= 1 ;
    public final static int  MI_GET_RESULT		= 2 ;
    public final static int  MI_NEXT_ROW		= 3 ;
    public final static int  MI_GET_ROW_DESCS		= 4 ;
    public final static int  MI_COLUMN_COUNT		= 5 ;
    public final static int  MI_VALUE			= 6 ;
    public final static int  MI_PREPARE			= 7 ;
    public final static int  MI_OPEN_PREPARED_STATEMENT	= 8 ;
    public final static int  MI_FETCH_STATEMENT		= 9 ;
    public final static int  MI_DROP_PREPARED_STATEMENT	= 10;
    public final static int  MI_EXEC_PREPARED_STATEMENT = 11;
    public final static int  MI_CLOSE_STATEMENT		= 12;
    public final static int  MI_CLOSE			= 13;
    public final static int  MI_LO_LENGTH		= 14;
    public final static int  MI_LO_READ			= 15;
    public final static int  MI_LO_POSITION		= 16;
    public final static int  MI_COMMIT			= 17;
    public final static int  MI_BEGIN_WORK		= 18;
    public final static int  MI_ROLLBACK		= 19;
    public final static int  MI_LIBRARY_VERSION		= 20;
    public final static int  MI_QUERY_FINISH		= 21;
    public final static int  MI_LO_CREATE		= 22;
    public final static int  MI_ROW_CREATE_SETUP	= 23;
    public final static int  MI_ROW_CREATE		= 24;
    public final static int  MI_GET_TYPE_BYNAME		= 25;
    public final static int  MI_ROUTINE_GET		= 26;
    public final static int  MI_EXEC_ROUTINE		= 27;
    public final static int  MI_QUAL_EVAL		= 28;
    public final static int  MI_RESULT_SET_CREATE	= 29;
    public final static int  MI_CONVERT_NEXT_ROW	= 30;
    public final static int  MI_SETNEXTROW		= 31;
    public final static int  MI_QUAL_INIT		= 32;
    public final static int  MI_SMART_LO_READ		= 33;
    public final static int  MI_SMART_LO_WRITE		= 34;
    public final static int  MI_QUAL_FINDQUAL		= 35;
    public final static int  MI_LO_INC_REFCOUNT		= 36;
    public final static int  MI_LO_DEC_REFCOUNT		= 37;

    /**
     * return status
     */
    public final static int 	JVP_MI_OK		= 0;
    /**
     * Negative codes report failure; checkQueryStatus throws for JVP_SQLERROR, JVP_MI_ERROR and
     * JVP_ABORT and chains a warning for JVP_SQLWARNING.
     */
    public final static int 	JVP_SQLERROR		= -1;
    public final static int 	JVP_SQLWARNING		= -2;
    public final static int 	JVP_MI_ERROR		= -3;
    public final static int 	JVP_ABORT		= -4;

    /*
     * names of char *'s
     */

    public final static int	DBNAME		= 0;	// msg argt
    /**
     * Shares index 0 with DBNAME, so both names use the same C buffer and writing one overwrites
     * the other.
     */
    public final static int	CURNAME		= 0;	// msg argt
    public final static int	USER		= 1;	// msg argt
    public final static int	PASSWD		= 2;	// msg argt
    public final static int	STATEMENT	= 3;	// msg argt
    public final static int	DBDATE		= 4;	// msg argt
    public final static int	DBMONEY		= 5;	// msg argt
    public final static int	GL_DATE	     = 6;	// msg argt
    public final static int	DB_CENTURY	= 7;	// msg argt
    public final static int	DB_LOCALE	= 8;	// msg argt
    /**
     * Equals the number of entries in strlens; initStrings receives both, so a new buffer needs an
     * entry in each.
     */
    public final static int	MAXSTRINGS	= 9;	// array size

    native public static long getMiConn(long tds_conn);

    /**
     *  native method that allocate argument array (MI_DATUM) on C level
     *  and set up array string lengths
     */
    native public int initStrings(long strings[], int strlens[], int numStrings);

    /**
     *  native method that allocate strings on C level
     *  from a java char as argument
     */
    native public int copyString(String str, long strings[], int strlens[], int index);

    /**
     *  native method that allocate strings on C level
     *  from a java byte[] as argument
     */
    native public int copyByteArray(byte[] img, int size, long strings[], int strlens[], int index);

    /*
     * Here are a whole host of JDR 'cracking' methods
     */
    native public int getJdrNumParams(long jdr);

    native public int getJdrNumCols(long jdr);

    native public int getJdrIsNull(long jdr, int colnum);

    native public long getJdrColVal(long row, int colnum);

    /*
     * methods for accessing values in the conn ptr
     */
    native  public int getSQLCode(long conn_ptr);

    native  public long getSQLMessage(long conn_ptr);

    native  public long getSQLState(long conn_ptr);

    native  public int getTransFlag(long conn_ptr);

    native  public long getDbName(long conn_ptr);

    native  public long getUserName(long conn_ptr);

    native  public int getCmdType(long conn_ptr);

    native  public boolean isDelimIdentSet(long conn_ptr);

    native  public int getSerial(long conn_ptr);

    native  public long getSerial8(long conn_ptr);

    /*
     * method for acessing single rows of prepared query rows
     */

    native  public long fetchCachedRow(long table_object, int col);

    /*
     * method for finding # of rows that are cached
     */

    native  public int getRowsFetched(long table_object);

    /*
     * Input ResultSetMetaData for Insert/Update/Query etc
     */
    native  public int initParamResultSetMetaData(ResultSetMetaData rsmd, long jdr_or_row);

    /*
     * Output ResultSetMetaData for Queries
     */

    native  public int initOutputResultSetMetaData(ResultSetMetaData rsmd, long jdr_or_row);

    /*
     * Localised versions of the meta data functions above
     */
    native  public int initParamRSMD_GLS(ResultSetMetaData rsmd, long jdr_or_row, String locale);

    native  public int initOutputRSMD_GLS(ResultSetMetaData rsmd, long jdr_or_row, String locale);

    /* 
     * retrieveing per row columns from getNextRow 
     */
    native  public long getJdrRow(long table_object);

    /*
     * retrieve a specific row from the results row cache
     */
    native  public long getJdrRow(long table_object, int row_num);


    /* get row descriptor */

    native public long getJdrRowDesc(long table_object);

    // A pointer in the to_sapp direction
    public DBAMonitor to_sapp_mon;
    // and a semaphore for waiting on the request to be done
    public Semaphore waitDone;



    /**
     * initStrings must succeed before the object is usable; a nonzero return throws an
     * SQLException, so a constructed instance always holds its allocated string buffers.
     */
    public SAPIRequestImpl() throws SQLException {

	num_args_used = 0;
	args = new long[MAXARGS];

	strings = new long[MAXSTRINGS];
	if (initStrings(strings, strlens, MAXSTRINGS) != 0) {
	    JVP.log.log("SAPIRequestImpl.initStrings failed to MTMALLOC");
	    throw new SQLException("SAPIRequestImpl.initStrings failed to MTMALLOC");
	}

	returnPointer = 0;
	sapi_req_status = JVP_MI_OK;

	// Each request owns its own semaphore, exposed through getSemaphore and the public waitDone
	// field.
	waitDone = new SemaphoreImpl("SAPIRequestImpl Sem");

	to_sapp_mon = null;
    }

    public Semaphore getSemaphore() { return waitDone; }
    public void setSappMon(DBAMonitor mon) { to_sapp_mon = mon; }
    public DBAMonitor getSappMon() { return to_sapp_mon; }

    public void setFuncid(int funcid) {
	    this.funcid = funcid;
    }

    public int getFuncid() {
	return funcid;
    }

    // method for setting a SQLBYTES type

    public void setByteArrayData(int argIndex, int str_index, byte[] ba)
	throws java.sql.SQLException {

	// A null array stores a zero pointer in the argument slot and copies nothing; num_args_used
	// still grows.
	if(ba != null) {
	    if(copyByteArray(ba, ba.length, strings, strlens, str_index) != 0)
		throw new SQLException("copyByteArray failed on " + ba.toString());
	    // The argument points into the buffer itself, so two arguments given the same str_index
	    // share one buffer, and the later copy wins.
	    args[argIndex] = strings[str_index];
	} else {
	    args[argIndex] = 0;
	}
	// Counts calls, not the highest index used; clearArgs relies on this count.
	num_args_used++;
    }

    // static args so use appropriate argIndex for arguments
    public void setStringData(int argIndex, int str_index, String value)
	throws java.sql.SQLException {

	if(value != null) {
	    if(copyString(value, strings, strlens, str_index) != 0)
		throw new SQLException("copyString failed on " + value);
	    // As with byte arrays, a null value leaves a zero pointer and skips the native copy.
	    args[argIndex] = strings[str_index];
	} else {
	    args[argIndex] = 0;
	}
	num_args_used++;
    }

    /**
     * Stores a raw value, such as a native pointer or a number, with no copying and no range
     * check.
     */
    public void setArgData(int argIndex, long data)  {
	
	args[argIndex] = data;
	num_args_used++;
    }

    public long[]	getArgArray() {

	// Returns the live array, so changes made by the caller show up in this request.
	return args;
    }

    public long getArgData(int argIndex)
	throws Exception {

	// Only the upper bound is checked; a negative index passes this test and then fails with
	// ArrayIndexOutOfBoundsException.
	if (argIndex >= MAXARGS)
	    throw new Exception("SAPIRequestImpl.getArgData(" + argIndex + ") out of range");

	return args[argIndex];
    }

    public int getNumArgsUsed() {

	return num_args_used;
    }

    public void clearArgs() {

	// Zeroes only the first num_args_used slots. For example, after three set calls slots 0 to 2
	// are cleared, and any slot written at a higher index keeps its value.
	for (int i = 0; i < num_args_used; i++)
	    args[i] = 0;

	num_args_used = 0;
	// Resetting the status keeps a reused request from reporting the previous call's error in
	// checkQueryStatus.
	sapi_req_status = JVP_MI_OK;
    }

    public void setRetData(long ptr, int res, int count) {
	JVP.traceable.tracePrint("JVP.SAPIRequest", 5,
				"setRetData " + ptr + " rowcount " + count);
	returnPointer = ptr;
	this.res = res;
	rowcount = count;
    }

    public long getRetPtr() {
	return returnPointer;
    }

    public int getRes() {
	return res;
    }

    public int getRetCount() {
	return rowcount;
    }

    public void setStatus(int status) {
	JVP.traceable.tracePrint("JVP.SAPIRequest", 5,
				"setStatus " + status);
	sapi_req_status = status;
    }

    public int getStatus() {
	return sapi_req_status;
    }

    // turn the request status into an SQLException or a chained SQLWarning
	
    public void checkQueryStatus(long tds_conn, IfxDirectProtocol proto, String locale)
			throws SQLException {

       // Both byte buffers hold IDENTSIZE+1 bytes, and copyCString returns how many were filled,
       // which bounds the message and SQLSTATE strings built from them.
       byte[] mesgArr = new byte[UDREnvImpl.IDENTSIZE+1];
       byte[] stateArr = new byte[UDREnvImpl.IDENTSIZE+1];
       JVP.traceable.tracePrint("JVP.SAPIRequest", 5, "SAPIRequestImpl: checkQueryStatus() called");

       long mesgPtr;
       int  mesgLen;
       long statePtr;
       int  stateLen;

       // A status that matches none of the cases falls out of the switch, and the method returns
       // as if it had succeeded.
       switch (getStatus()) {
	
	 // An abort and a dispatch failure both throw -9446 with a fixed text; proto.message is set
	 // first, so the protocol object also holds that text.
	 case SAPIRequestImpl.JVP_ABORT:
	   JVP.traceable.tracePrint("JVP.SAPIRequest", 1, "SAPIRequestImpl: SAPI Aborted: unrecoverable error");
           proto.message = new String ("SAPI Aborted: unrecoverable error");
	   throw GenErr.sqle(-9446, proto.message, locale);

	 case SAPIRequestImpl.JVP_MI_ERROR:
	   JVP.traceable.tracePrint("JVP.SAPIRequest", 1, "SAPIRequestImpl: SAPI dispatch failed");
           proto.message = new String ("SAPI dispatch failed");
	   throw GenErr.sqle(-9446, proto.message, locale);

	 // A warning reads the message, SQLSTATE and SQL code from the native connection, chains them
	 // onto proto as an SQLWarning, and returns without throwing.
	 case SAPIRequestImpl.JVP_SQLWARNING:
           JVP.traceable.tracePrint("JVP.SAPIRequest", 1, "SAPIRequestImpl: SQL Warning occured");

           mesgPtr = getSQLMessage(tds_conn);
           mesgLen = UDREnvImpl.copyCString (mesgPtr, mesgArr);
           proto.message = new String (mesgArr, 0, mesgLen);
           statePtr = getSQLState(tds_conn);
           stateLen = UDREnvImpl.copyCString (statePtr, stateArr);
           proto.SQLState = new String (stateArr, 0, stateLen);
           proto.sqlcode = getSQLCode(tds_conn);
           proto.chainWarnings(new SQLWarning(proto.message, proto.SQLState, proto.sqlcode));
	   return;

         case SAPIRequestImpl.JVP_MI_OK:
           JVP.traceable.tracePrint("JVP.SAPIRequest", 5, "SAPIRequestImpl: SAPI dispatch succeeded");
           return;

         // An SQL error is read from the connection the same way as a warning, but it is thrown
         // with the server's own sqlcode instead of a fixed code.
         case SAPIRequestImpl.JVP_SQLERROR:
           JVP.traceable.tracePrint("JVP.SAPIRequest", 1, "SAPIRequestImpl: SQL Error occured");

           mesgPtr = getSQLMessage(tds_conn);
           mesgLen = UDREnvImpl.copyCString (mesgPtr, mesgArr);
           proto.message = new String (mesgArr, 0, mesgLen);
           statePtr = getSQLState(tds_conn);
           stateLen = UDREnvImpl.copyCString (statePtr, stateArr);
           proto.SQLState = new String (stateArr, 0, stateLen);
           proto.sqlcode = getSQLCode(tds_conn);
	   throw GenErr.sqle(proto.sqlcode, proto.message, locale);
        }
    }

    /**
     * A public static wrapper that returns whatever the native loader returns.
     */
    public static int loadSetColInfo() {
	return loadSetColInfoNative();
    }

    public static native int loadSetColInfoNative();

}
