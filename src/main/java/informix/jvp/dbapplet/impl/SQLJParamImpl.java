/*
 * Bridges a server call to a Java user-defined routine. The constructor reads the routine
 * descriptor (lminfo), parses the Java signature, checks each Java type against the SQL type the
 * server reports and finds a static method by reflection. invoke then turns each SQL argument into
 * a Java object through convertInputParam, or convertDistinctInputWithMap for flagged distinct
 * types, and calls the method. It writes the return value and the output parameters back through
 * setRetAndOutputParams or convertDistinctOutputWithMap. Per-instance state (params, reusable byte
 * buffers, distinct-type flags, cached encoding) carries over between invocations, and
 * construction and invocation both need the current thread to be a DBAThreadImpl.
 */
package informix.jvp.dbapplet.impl;

import com.informix.jdbc.IfmxSQLInStream;
import com.informix.jdbc.IfmxSQLOutStream;
import com.informix.jdbc.IfxBblob;
import com.informix.jdbc.IfxCblob;
import com.informix.jdbc.IfxCollection;
import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxDataPointer;
import com.informix.jdbc.IfxDirectConnection;
import com.informix.jdbc.IfxDirectProtocol;
import com.informix.jdbc.IfxLoc;
import com.informix.jdbc.IfxLocator;
import com.informix.jdbc.IfxObject;
import com.informix.jdbc.IfxResultSetMetaData;
import com.informix.jdbc.IfxRow;
import com.informix.jdbc.IfxSmBlob;
import com.informix.jdbc.SQLDistinctInput;
import com.informix.jdbc.SQLDistinctOutput;
import com.informix.lang.IfxToJavaType;
import com.informix.lang.IfxTypes;
import com.informix.lang.Interval;
import com.informix.lang.IntervalDF;
import com.informix.lang.IntervalYM;
import com.informix.lang.JavaToIfxType;
import com.informix.udr.UDREnv;

import informix.jvp.JVP;
import informix.jvp.dbapplet.DBAMonitor;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * An instance is tied to one routine descriptor and can be invoked more than once; values set by
 * the first invoke, such as sqlRetType, stay for later calls, while the two static tables are
 * shared by every instance.
 */
public class SQLJParamImpl {

    /**
     * Maps Java type names as they are spelled in a signature ("int", "java.lang.String") to Class
     * objects, including the primitive TYPE classes that Class.forName cannot load; it is filled
     * once in the static block and only read afterwards.
     */
    static Hashtable JavaToClassTable;
    /**
     * Maps SQL type codes (boxed as Integer) to Java type names and is consulted only when a
     * signature names no parameter types. Hashtable.put replaces an earlier value, so for codes
     * put twice the second name is kept: IFXINT gives "int", IFXBOOLEAN "boolean", IFXDTIME
     * "java.sql.Timestamp".
     */
    static Hashtable IfxToJavaTable;
    /**
     * An INT argument whose received value equals this constant (Integer.MIN_VALUE) is converted
     * as SQL NULL rather than as a number.
     */
    public static final int INTNULL = 0x80000000;
    /**
     * The SMALLINT counterpart of INTNULL: a received short equal to Short.MIN_VALUE (-32768) is
     * converted as SQL NULL.
     */
    public static final short SMINTNULL = (short) 0x8000;
    /**
     * Each instance keeps the encoding and locale of its own DBA thread. The constructor resets
     * gotEnc, and setEnc fills the values from the calling DBA thread.
     */
    boolean gotEnc = false;
    String dbEncoding = null;
    String dbLocale = null;
    /**
     * When true, signature parsing, parameter object creation and the return-type check also print
     * their steps to standard output; nothing in this class changes it from false.
     */
    static boolean schipdebug = false;
    /**
     * Comes from the DBA thread. When it has the form "jar:class", the text before the colon
     * selects the jar's class loader and the text after it is the class name used by the fallback
     * method lookup.
     */
    private String moduleName;
    /**
     * The Java method signature text from UDRLMInfo, for example "add(int, int)"; the constructor
     * tokenizes it and toString returns it unchanged.
     */
    private String signature;


    /**
     * SQL type codes compared against the values UDRLMInfo reports for parameters and the return
     * type; they serve as the case labels in checkSQLJavaTypeMap and in both conversion switches.
     */
    static private class IfxConstants {
        public static final int IFXCHAR = 0;
        public static final int IFXSMINT = 1;
        public static final int IFXINT = 2;
        public static final int IFXFLOAT = 3;
        public static final int IFXSMFLOAT = 4;
        public static final int IFXDECIMAL = 5;
        public static final int IFXDATE = 7;
        public static final int IFXMONEY = 8;
        public static final int IFXDTIME = 10;
        public static final int IFXBYTE = 11;
        public static final int IFXVCHAR = 13;
        public static final int IFXINTERVAL = 14;
        public static final int IFXNCHAR = 15;
        public static final int IFXNVCHAR = 16;
        public static final int IFXINT8 = 17;
        public static final int IFXSET = 19;
        public static final int IFXMULTISET = 20;
        public static final int IFXLIST = 21;
        public static final int IFXROW = 22;
        public static final int IFXUDTVAR = 40;
        public static final int IFXUDTFIXED = 41;
        public static final int IFXLVARCHAR = 43;
        public static final int IFXSENDRECV = 44;
        public static final int IFXBOOLEAN = 45;
        public static final int IFXIMPEXP = 46;
        public static final int IFXIMPEXPBIN = 47;
        public static final int IFXCBLOB = 101;
        public static final int IFXBBLOB = 102;
    }

    static {
        // Both tables are built once when the class is loaded. An exception is only printed, which
        // leaves a table partly filled; a later lookup miss then falls back to class loading
        // (JavaToClass) or yields null (IfxToJava).
        JavaToClassTable = new Hashtable(50);

        // set up JavaToClass table for primitive and non-primitive types.
        try {
            JavaToClassTable.put(new String("java.lang.Object"),
                    Class.forName("java.lang.Object"));
            // Primitive names map to their TYPE constants, because Class.forName("char") and the
            // like cannot load a primitive class.
            JavaToClassTable.put(new String("char"), Character.TYPE);
            JavaToClassTable.put(new String("java.lang.Character"),
                    Class.forName("java.lang.Character"));
            JavaToClassTable.put(new String("java.lang.String"),
                    Class.forName("java.lang.String"));
            JavaToClassTable.put(new String("java.math.BigDecimal"),
                    Class.forName("java.math.BigDecimal"));
            JavaToClassTable.put(new String("boolean"), Boolean.TYPE);
            JavaToClassTable.put(new String("java.lang.Boolean"),
                    Class.forName("java.lang.Boolean"));
            JavaToClassTable.put(new String("byte"), Byte.TYPE);
            JavaToClassTable.put(new String("short"), Short.TYPE);
            JavaToClassTable.put(new String("java.lang.Short"),
                    Class.forName("java.lang.Short"));
            JavaToClassTable.put(new String("int"), Integer.TYPE);
            JavaToClassTable.put(new String("java.lang.Integer"),
                    Class.forName("java.lang.Integer"));
            JavaToClassTable.put(new String("long"), Long.TYPE);
            JavaToClassTable.put(new String("java.lang.Long"),
                    Class.forName("java.lang.Long"));
            JavaToClassTable.put(new String("float"), Float.TYPE);
            JavaToClassTable.put(new String("java.lang.Float"),
                    Class.forName("java.lang.Float"));
            JavaToClassTable.put(new String("double"), Double.TYPE);
            JavaToClassTable.put(new String("java.lang.Double"),
                    Class.forName("java.lang.Double"));
            // The array class is stored directly under "byte[]"; array types written in a
            // signature are instead built by the constructor from their element type.
            JavaToClassTable.put(new String("byte[]"), byte[].class);
            JavaToClassTable.put(new String("java.sql.Date"),
                    Class.forName("java.sql.Date"));
            JavaToClassTable.put(new String("java.sql.Time"),
                    Class.forName("java.sql.Time"));
            JavaToClassTable.put(new String("java.sql.Timestamp"),
                    Class.forName("java.sql.Timestamp"));
            JavaToClassTable.put(new String("java.sql.Blob"),
                    Class.forName("java.sql.Blob"));
            JavaToClassTable.put(new String("java.sql.Clob"),
                    Class.forName("java.sql.Clob"));
            JavaToClassTable.put(new String("java.sql.SQLData"),
                    Class.forName("java.sql.SQLData"));
            JavaToClassTable.put(new String("java.sql.Struct"),
                    Class.forName("java.sql.Struct"));
            JavaToClassTable.put(new String("java.sql.Array"),
                    Class.forName("java.sql.Array"));
            JVP.traceable.tracePrint("JVP.JLM.JavaToClass", 4,
                                     "map is set up");
        } catch (Exception e) {
            System.out.println("cannot set up JavaToClass table " + e.toString());
        }

        IfxToJavaTable = new Hashtable(50);
        // set up IfxToJavaParamTypes table.
        try {
            IfxToJavaTable.put(new Integer(IfxConstants.IFXCHAR),
                    new String("java.lang.String"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXVCHAR),
                    new String("java.lang.String"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXNCHAR),
                    new String("java.lang.String"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXNVCHAR),
                    new String("java.lang.String"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXLVARCHAR),
                    new String("java.lang.String"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXDECIMAL),
                    new String("java.math.BigDecimal"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXMONEY),
                    new String("java.math.BigDecimal"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXBOOLEAN),
                    new String("java.lang.Boolean"));
            // This put replaces the "java.lang.Boolean" value stored just above, since the table
            // holds one name per code; the same happens for IFXBYTE, IFXSMINT, IFXINT, IFXINT8,
            // IFXSMFLOAT, IFXFLOAT and IFXDTIME.
            IfxToJavaTable.put(new Integer(IfxConstants.IFXBOOLEAN),
                    new String("boolean"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXBYTE),
                    new String("byte[]"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXBYTE),
                    new String("byte"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXSMINT),
                    new String("java.lang.Short"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXSMINT),
                    new String("short"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXINT),
                    new String("java.lang.Integer"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXINT),
                    new String("int"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXINT8),
                    new String("java.lang.Long"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXINT8),
                    new String("long"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXSMFLOAT),
                    new String("java.lang.Float"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXSMFLOAT),
                    new String("float"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXFLOAT),
                    new String("java.lang.Double"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXFLOAT),
                    new String("double"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXDATE),
                    new String("java.sql.Date"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXDTIME),
                    new String("java.sql.Time"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXDTIME),
                    new String("java.sql.Timestamp"));
            // INTERVAL values reach Java as strings: convertInputParam renders the decoded
            // interval with toString and trims it, and setRetAndOutputParams parses a returned
            // String back with the column's qualifier.
            IfxToJavaTable.put(new Integer(IfxConstants.IFXINTERVAL),
                    new String("java.lang.String"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXBBLOB),
                    new String("java.sql.Blob"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXCBLOB),
                    new String("java.sql.Clob"));
            // The three pointer-based types all map to IfxDataPointer, which convertInputParam
            // builds from lminfo and the parameter index rather than from a decoded value.
            IfxToJavaTable.put(new Integer(IfxConstants.IFXSENDRECV),
                    new String("com.informix.jdbc.IfxDataPointer"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXIMPEXP),
                    new String("com.informix.jdbc.IfxDataPointer"));
            IfxToJavaTable.put(new Integer(IfxConstants.IFXIMPEXPBIN),
                    new String("com.informix.jdbc.IfxDataPointer"));

            JVP.traceable.tracePrint("JVP.JLM.JavaToClass", 4,
                                     "map is set up");
        } catch (Exception e) {
            System.out.println("cannot set up JavaToClass table " + e.toString());
        }
    }


    // get the Java class for a Java type name, e.g. "int", loading it if it is not in the table.
    public Class JavaToClass(String name) throws SQLException {
        JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                 "JavaToClass: " + name);
        if (name == null) {
            return null;
        }
        // A table hit returns at once; a miss loads the name as a class through the module's
        // loader, which is how user classes named in a signature are resolved.
        Class res = (Class) JavaToClassTable.get(name);
        if (res == null) {
            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     "no map for " + name);

            try {
                res = JavaToClassLoad(name);
            } catch (ClassNotFoundException cnfe) {
                // setEnc runs before raising so that dbLocale holds the thread's locale for the
                // error text; the same step precedes every GenErr.sqle call given dbLocale in the
                // constructor.
                if (!gotEnc) {
                    setEnc();
                }
                throw GenErr.sqle(-9443, name, dbLocale);
            }
        }
        return res;
    }

    /**
     * Chooses the loader by module name: for "jar:class" modules it takes the loader registered
     * for that jar in the DBA manager's jarMap, so the class comes from the same jar as the
     * routine; otherwise it uses a new JVPClassLoader. loadClass(name, true) also resolves the
     * class, and ClassNotFoundException is left for the caller to turn into an SQLException.
     */
    private Class JavaToClassLoad(String name) throws ClassNotFoundException {
        JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                 "JavaToClassLoad: " + name);
        JVPClassLoader loader = null;
        UDRDBAManagerImpl mgr = null;
        // a module name of the form "jar:class" is loaded through the jar's class loader
        int pos = moduleName.indexOf(":");
        if (pos != -1) {
            String jar = moduleName.substring(0, pos);
            mgr = (UDRDBAManagerImpl) UDRDBAContextImpl.udrDBAManager;
            loader = (JVPClassLoader) mgr.jarMap.get(jar);
        } else {
            loader = new JVPClassLoader();
        }
        Class res = loader.loadClass(name, true);
        JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                 "JavaToClassLoad return: " + res);
        return res;
    }

    // for each passed parameter get the Java type to which it should
    //  get converted.
    static String IfxToJava(int ifxType) throws SQLException {
        // Example: IFXDECIMAL (5) yields "java.math.BigDecimal". Codes with no entry, such as
        // IFXROW or IFXSET, yield null, and JavaToClass(null) then returns null as well.
        String res = (String) IfxToJavaTable.get(new Integer(ifxType));
        if (res == null) {
            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     "no map for " + ifxType);

        } else {
            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     "type: " + ifxType + "was converted to " + res);

        }
        return res;
    }

    // factory method used to create new parameter objects.
    public static Object makeParamObject(UDREnv env, int i, String[] SQLname)
            throws SQLException {
        // SQLname is an out parameter: element 0 receives the SQL type name of the return type (i
        // == -1) or of parameter i, and keeps it even when the method later throws.
        if (i == -1) {              // return type.
            SQLname[0] = env.getReturnTypeName();
        } else {                   // parameter list.
            SQLname[0] = env.getParamTypeName()[i];
        }
        // The SQL type name is mapped to a Java class name with getUDTExternalName and loaded with
        // the loader logic of the current thread's parameter manager; the class needs an
        // accessible no-arg constructor. Loading or instantiation failures become -9451 with the
        // SQL name in the message, and a caller that is not a DBA thread gets -9491.
        if (Thread.currentThread() instanceof DBAThreadImpl) {
            DBAThreadImpl currThread =
                    (DBAThreadImpl) Thread.currentThread();
            SQLJParamImpl paramMgr = currThread.getParamMgr();
            if (schipdebug) {
                System.out.println("makeParamObject for: " + SQLname[0]);
            }
            Class javaParamType;
            Object obj;

            try {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                        " getUDTExternalName on " + SQLname[0]);
                javaParamType = paramMgr.JavaToClassLoad(
                                JVPClassLoader.getUDTExternalName(SQLname[0], null, false));
                obj = javaParamType.newInstance();
                if (obj instanceof Struct) {
                    obj = (Struct) obj;
                }
            } catch (ClassNotFoundException cnfe) {
                throw GenErr.sqle(-9451,
                        SQLname[0] + ":" + cnfe.toString());
            } catch (InstantiationException ine) {
                throw GenErr.sqle(-9451,
                        SQLname[0] + ":" + ine.toString());
            } catch (IllegalAccessException ille) {
                throw GenErr.sqle(-9451,
                        SQLname[0] + ":" + ille.toString());
            }
            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     "makeParamObject() made " + javaParamType.getName());
            return obj;
        } else {
            throw GenErr.sqle(-9491);
        }
    }
    /**
     * SQL type code of each parameter, filled by UDRLMInfo.getSQLParamTypes in the constructor; it
     * chooses the case in both conversion switches.
     */
    private int[] sqlParamTypes = null;
    /**
     * Stays -1 until the first invoke that gets a non-null result for a routine with a declared
     * return. It is then read from lminfo once and reused, so the return-type check also runs only
     * once.
     */
    private int sqlRetType = -1;
    /**
     * The class each argument is converted to. It differs from the types used for the method
     * lookup when a declared interface is replaced by the external class of the parameter's SQL
     * type.
     */
    private Class[] javaParamTypes = null;
    private Class javaRetType = null;
    private Class udrClass = null;
    private Method udrMethod = null;
    /**
     * The argument array given to Method.invoke and reused across calls: output slots keep the
     * one-element holder arrays made in the constructor, input slots are overwritten on each
     * invoke.
     */
    private Object[] params = null;
    private Object result = null;
    private int numInput;
    private int numOutput;
    private int totalParams;
    DBAMonitor dbaMonitor;
    // parameter type name array synchronized to param list.
    String[] paramTypeNames = null;
    /**
     * Only read here, and passed unchanged to the SQLData input and output streams.
     */
    long udrConn;
    /**
     * Set by checkSQLJavaTypeMap when a parameter's Java type fails the normal check but the SQL
     * type is distinct; invoke then routes that parameter through the SQLData distinct path.
     */
    private boolean[] distinctParamWithMap;    // for each param.
    private boolean distinctRetWithMap = false; // for return type.
    /**
     * Per-parameter byte buffers, created on first use and kept for later calls: fixed-format
     * types get getParamMaxLength bytes, while string buffers are created by the old string path
     * and grow as needed.
     */
    private byte[][] inParamValues = null;  // input byte values.
    /**
     * One-element out slot for the string length returned by the old string path; all parameters
     * share it, since it is read right after each call.
     */
    int[] strParamLen = new int[1];
    /**
     * Allocated only when numOutput > 0, so isOutParam may be called only under that guard, which
     * every caller in this class applies.
     */
    boolean[] outputParams = null;
    // Class for java.lang.Object
    Class objectClass;
    // Class for java.lang.String
    Class stringClass;
    // Class for int java primitive type.
    Class intClass;
    // Class for java.lang.Integer.
    Class integerClass;
    // Class for boolean
    Class booleanClass;

    /**
     * Prepares everything invoke needs from lminfo, in order: the UDR class, the parameter counts
     * and SQL types, the Java types parsed from the signature and checked one by one, the static
     * method, and the output holders. Any mismatch raises an SQLException before the routine can
     * run, and a thread that is not a DBAThreadImpl gets -9491.
     */
    public SQLJParamImpl(DBAMonitor mon, long lminfo) throws SQLException {
        Object arrayInstance = null;
        String tmp = null;
        gotEnc = false;   // gets set the first time we need it.
        JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                 "dbLocale is " + dbLocale);
        JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                 "dbEncoding is " + dbEncoding);
        dbaMonitor = mon;
        if (Thread.currentThread() instanceof DBAThreadImpl) {
            DBAThreadImpl currTh = (DBAThreadImpl) Thread.currentThread();
            moduleName = currTh.getModuleName();
            signature = UDRLMInfo.getSignature(lminfo);
            try {
                // The class for the module is looked up from the DBA manager's loaded classes; a
                // miss is raised as -9442 naming the module.
                udrClass =
                        UDRDBAContextImpl.udrDBAManager.getLoadedClass(moduleName);
            } catch (ClassNotFoundException cnfe) {
                if (!gotEnc) {
                    setEnc();
                }
                throw GenErr.sqle(-9442,
                                  "<" + moduleName + "> : " + cnfe.getMessage(),
                                  dbLocale);
            }
            totalParams = UDRLMInfo.getTotalParams(lminfo);
            numOutput = UDRLMInfo.getNumOutput(lminfo);
            // Output parameters are counted within totalParams, so with 3 parameters of which 1 is
            // output, numInput is 2.
            numInput = totalParams - numOutput;

            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     moduleName + " : " + signature
                                     + " # input = " + numInput);
            sqlParamTypes = new int[totalParams];
            javaParamTypes = new Class[totalParams];
            // The types used for getMethod: they stay as written in the signature, even when
            // javaParamTypes[n] is later replaced by a concrete class for a declared interface.
            Class[] javaMethodTypes = new Class[totalParams];

            JVP.traceable.tracePrint("JVP.JLM.PARAM", 3,
                                     moduleName + " : " + signature);
            UDRLMInfo.getSQLParamTypes(lminfo, sqlParamTypes, totalParams);
            // Delimiters are dropped, so "area(int, java.lang.String[])" yields the tokens "area",
            // "int" and "java.lang.String[]"; the first token is always taken as the method name.
            StringTokenizer tokens = new StringTokenizer(signature, "(, )", false);
            String methodName = null, token;
            int x, idx, nTypes = 0;
            Class c;

            distinctParamWithMap = new boolean[totalParams];
            for (x = 0; x < totalParams; x++) {
                distinctParamWithMap[x] = false;
            }

            while (tokens.hasMoreTokens()) {
                token = tokens.nextToken();
                if (methodName == null) {
                    // the first token holds the method name
                    methodName = token;
                    JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                             "METHOD NAME " + token);
                } else {
                    // subsequent tokens hold the argument types
                    if ((idx = token.indexOf('[')) == -1) {
                        javaParamTypes[nTypes] = JavaToClass(token);
                    } else {
                        // Only the text before the first '[' is resolved, and one array level is
                        // built: "int[]" becomes "int", and Array.newInstance(int.class,
                        // 1).getClass() gives int[].class.
                        token = token.substring(0, idx);
                        c = JavaToClass(token);
                        // allocate an array to get its class
                        arrayInstance = Array.newInstance(c, 1);
                        javaParamTypes[nTypes] = arrayInstance.getClass();
                    }
                    javaMethodTypes[nTypes] = javaParamTypes[nTypes];

                    // An interface such as java.sql.SQLData or java.sql.Struct cannot be
                    // instantiated, so the parameter's SQL type name is mapped to its external
                    // Java class, which the conversion code then instantiates. If
                    // getUDTExternalName gives null, the declared interface is kept.
                    if (javaParamTypes[nTypes].isInterface()) {
                        if (paramTypeNames == null) {
                            // The SQL parameter type names are fetched from the UDREnv once and
                            // cached in paramTypeNames for later conversions.
                            UDREnv env = getUDREnv();
                            paramTypeNames = env.getParamTypeName();
                        }
                        JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                                 "SQLJParamImpl() replacing arg" + nTypes + ": " + javaParamTypes[nTypes] +
                                                 " with SQLTYPE: " + paramTypeNames[nTypes]);
                        String extname =
                                JVPClassLoader.getUDTExternalName(paramTypeNames[nTypes],
                                                                  null, false);
                        if (extname != null) {
                            try {
                                javaParamTypes[nTypes] = JavaToClassLoad(extname);
                            } catch (ClassNotFoundException cnfe) {
                                if (!gotEnc) {
                                    setEnc();
                                }
                                throw GenErr.sqle(-9443,
                                                  paramTypeNames[nTypes], dbLocale);
                            }
                        }
                    }

                    // For an array token the check sees only the element name set above, so an
                    // output parameter declared "int[]" is checked as "int" against its SQL type;
                    // a failed check that is not rescued as a distinct type raises -9447.
                    if (!checkSQLJavaTypeMap(sqlParamTypes[nTypes], token,
                                             lminfo, nTypes)) {
                        String sqlTypeName =
                                IfxTypes.IfxTypeToName(sqlParamTypes[nTypes]);
                        if (!gotEnc) {
                            setEnc();
                        }
                        throw GenErr.sqle(-9447,
                                          token + " to " + sqlTypeName, dbLocale);
                    }
                    if (schipdebug) {
                        System.out.println("Parsed: " + token);
                        System.out.println("Param " + nTypes + ": SQLid=" +
                                           sqlParamTypes[nTypes] +
                                           " jParam: " + javaParamTypes[nTypes]
                                           + " jMethod: " + javaMethodTypes[nTypes]);
                    }

                    JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                             "CLASS " + token + " = " +
                                             javaParamTypes[nTypes].toString());

                    nTypes++;
                }
            }
            // With a signature such as "f()" no types are parsed, so each Java type is derived
            // from the SQL type: IFXINT (2) maps to "int" and then to int.class, and the method
            // lookup uses those classes.
            if (nTypes == 0) {
                // no java signature provided; map java types based on sql types.

                for (nTypes = 0; nTypes < totalParams; nTypes++) {
                    javaMethodTypes[nTypes] = javaParamTypes[nTypes] =
                            JavaToClass(IfxToJava(sqlParamTypes[nTypes]));
                }

            } else {
                // A signature that lists types must list exactly totalParams of them; any other
                // count raises -9448 with the signature.
                if (nTypes != totalParams) {
                    throw GenErr.sqle(-9448,
                            signature, dbLocale);
                }
            }
            try {
                // get the method as specified.
                try {
                    udrMethod = udrClass.getMethod(methodName, javaMethodTypes);
                } catch (NoSuchMethodException nsme) {
                    // Fallback lookup: for module "lib.jar:pkg.Util" the text after the colon,
                    // "pkg.Util", is loaded with Class.forName; without a colon pos is -1 and the
                    // whole module name is used. If this also fails, the original
                    // NoSuchMethodException is rethrown and reported as -9449.
                    int pos = moduleName.indexOf(":");
                    String clsName = moduleName.substring(pos + 1);
                    try {
                        udrClass = Class.forName(clsName);
                        udrMethod = udrClass.getMethod(methodName, javaMethodTypes);
                    } catch (Exception e) {
                        throw nsme;
                    }
                }
                // The method must be static because invoke calls it with a null target; a
                // non-static match throws a plain Exception so that it is reported through the
                // same -9449 path.
                int mods = udrMethod.getModifiers();
                if (!Modifier.isStatic(mods)) {
                    throw new Exception();
                }
                javaRetType = udrMethod.getReturnType();
                if (javaRetType != null) {
                    JVP.traceable.tracePrint("JVP.JLM.PARAM", 2,
                            "METHOD FOUND " + udrMethod.toString() + " returns " +
                            javaRetType.toString());
                }
            } catch (Exception ex) {
                JVP.log.log(ex.toString());
                throw GenErr.sqle(-9449,
                        "<" + methodName + ">:" + ex.toString(), dbLocale);
            }
            params = new Object[totalParams];
            // Each output parameter is expected to be declared as an array type. Its slot gets a
            // one-element array of the component type (an int[1] for a declared int[]), the UDR
            // stores its value at index 0, and invoke reads that element back.
            if (numOutput > 0) {
                outputParams = new boolean[totalParams];
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 2,
                                         "numOutput = " + numOutput);
                for (int count = 0; count < totalParams; count++) {
                    if (UDRLMInfo.isOutputParameter(lminfo, count)) {
                        outputParams[count] = true;
                        arrayInstance = Array.newInstance(javaParamTypes[count].getComponentType(), 1);
                        JVP.traceable.tracePrint("JVP.JLM.PARAM", 2,
                                                 "Setting Out Param Index = " + count +
                                                 " Type is " + javaParamTypes[count].getComponentType());
                        params[count] = arrayInstance;
                    } else {
                        outputParams[count] = false;
                    }
                }
            }
            // get Java classes for several common java types
            // so they don't have to get looked up later.
            objectClass = JavaToClass("java.lang.Object");
            stringClass = JavaToClass("java.lang.String");
            intClass = JavaToClass("int");
            integerClass = JavaToClass("java.lang.Integer");
            booleanClass = JavaToClass("boolean");
        } else {
            throw GenErr.sqle(-9491);
        }
    }

    /**
     * One call of the routine: refresh the encoding, convert the input arguments from last to
     * first, call the static method, write the return value, write each output parameter, and
     * close the large-object handles of input parameters. A Throwable thrown by the UDR arrives
     * wrapped in InvocationTargetException; an Exception is rethrown unwrapped, and anything else
     * becomes an SQLException with UDR_EXCEPTION.
     */
    public void invoke(long lminfo) throws Exception {
        // get char encoding first time.
        setEnc();
        try {
            // Event 23 brackets the conversion work before and after the call, and event 22
            // brackets the reflective call itself.
            if (TimeEventTrace.tracing) {
                TimeEventTrace.StartEvent(23,
                                          ((DBAThreadImpl) Thread.currentThread()).threadUID) ;
            }

            // Output slots are skipped so their holder arrays stay in params; every other slot is
            // refilled from lminfo on this call.
            for (int i = totalParams - 1; i >= 0; i--) {
                if (numOutput > 0 && isOutParam(i)) {
                    continue;
                }

                JVP.traceable.tracePrint("JVP.JLM.PARAM", 2,
                                         "Setting Paramter type index " + i);

                // Parameters flagged during the constructor's type check are read through their
                // user SQLData class; all others use the per-type conversion.
                if (isDistinctTypeWithMap(i)) {
                    convertDistinctInputWithMap(lminfo, i);
                } else {
                    convertInputParam(lminfo, i);
                }
            }

            if (TimeEventTrace.tracing) {
                TimeEventTrace.StopEvent(23,
                                         ((DBAThreadImpl) Thread.currentThread()).threadUID) ;
            }

            JVP.traceable.tracePrint("JVP.JLM.PARAM", 2,
                    "INVOKE METHOD " + udrMethod.toString() +
                    " num param = " + params.length);

            if (TimeEventTrace.tracing) {
                TimeEventTrace.StartEvent(22,
                                          ((DBAThreadImpl) Thread.currentThread()).threadUID) ;
            }

            // now actually invoke the method
            try {
                if (JVP.traceable.traceLevel("JVP") > 0) {
                    for (int j = 0; j < params.length; j++) {
                        if (params[j] != null) {
                            Class cl = params[j].getClass();
                            if (cl != null) {
                                JVP.traceable.tracePrint("JVP.JLM.PARAM", 2,
                                                         " params[" + j + "] is " + cl.getName());
                            }
                        }
                    }
                }

                // The target is null because the constructor accepted only static methods; params
                // must line up one-to-one with the method's declared parameter types.
                result = udrMethod.invoke(null, params);
            } catch (IllegalAccessException ile) {
                throw GenErr.sqle(-9450,
                        ile.toString(), dbLocale);
            } catch (Exception e) {
                // Any other exception, including the InvocationTargetException that wraps a UDR
                // failure, is printed and passed on to the outer catch.
                e.printStackTrace();
                throw e;
            }

            if (TimeEventTrace.tracing) {
                TimeEventTrace.StopEvent(22,
                                         ((DBAThreadImpl) Thread.currentThread()).threadUID) ;
            }

            if (TimeEventTrace.tracing) {
                TimeEventTrace.StartEvent(23,
                                          ((DBAThreadImpl) Thread.currentThread()).threadUID) ;
            }

            // set the return value and the out parameter values

            // a void method return type has null object which
            //  sets its null bit.
            if (result != null &&
                UDRLMInfo.getNumReturn(lminfo) > 0) {
                // The return type is checked against the runtime class of the first result, not
                // the declared return type. Example: a returned Integer for SQL INT gives
                // "java.lang.Integer" and passes; a Long also passes, because the INT case accepts
                // long.
                if (sqlRetType == -1) {
                    sqlRetType = UDRLMInfo.getSQLRetType(lminfo, 0);
                    String javaRetTypeName = result.getClass().getName();

                    if (schipdebug) {
                        System.out.println("checking map of: " + sqlRetType +
                                           " to " + javaRetTypeName);
                    }

                    if (!checkSQLJavaTypeMap(sqlRetType, javaRetTypeName, lminfo, -1)) {
                        String sqlTypeName =
                                IfxTypes.IfxTypeToName(sqlRetType);
                        throw GenErr.sqle(-9447,
                                javaRetTypeName + " to " + sqlTypeName, dbLocale);
                    }
                }

                // A return type rescued as distinct is written through the user's
                // SQLData.writeSQL; otherwise the per-type writer handles it, with -1 marking the
                // return slot.
                if (isDistinctTypeWithMap(-1)) {
                    convertDistinctOutputWithMap(result, lminfo, -1);
                } else {
                    setRetAndOutputParams(result, sqlRetType, lminfo, -1);
                }
            } else {
                // Reached for a null result, which covers a void method, or when lminfo reports no
                // return value; the return is then marked SQL NULL.
                UDRLMInfo.setReturnIsNull(lminfo);
            }
            if (numOutput > 0) {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 2,
                                         "After Invoke numOutput = " + numOutput);

                // j counts the output parameters already written, so once numOutput of them are
                // found the rest of the scan does nothing; a null element in a holder array writes
                // nothing for that parameter.
                for (int idx = params.length - 1, j = 0; idx >= 0; idx--) {
                    if (j < numOutput && isOutParam(idx)) {
                        JVP.traceable.tracePrint("JVP.JLM.PARAM", 2,
                                                 "Getting OutParam index = " + idx);
                        // The UDR's output value is element 0 of the one-element holder array
                        // created in the constructor.
                        Object out = Array.get(params[idx], 0);
                        if (out != null) {
                            String outParamName = out.getClass().getName();
                            JVP.traceable.tracePrint("JVP.JLM.PARAM", 2,
                                                     " outparamname is " + outParamName + " Value is " + out);
                            if (isDistinctTypeWithMap(idx)) {
                                convertDistinctOutputWithMap(out, lminfo, idx);
                            } else {
                                setRetAndOutputParams(out, sqlParamTypes[idx], lminfo, idx);
                            }
                        }

                        j++;
                    }
                }
            }

            // Free the LO handles of the IN params when the UDR also has OUT parameters.
            if (numInput > 0) {
                // Only input slots are examined; a Clob argument is closed as IfxCblob and a Blob
                // as IfxBblob, which assumes the objects built by processLO.
                for (int i = 0; i < totalParams; i++) {
                    if (numOutput > 0 && !isOutParam(i)) {
                        if (params[i] instanceof Clob) {
                            JVP.traceable.tracePrint("JVP.JLM.INVOKE", 2,
                                                     "Closing CLOB param. Method: " +
                                                     udrMethod.toString());
                            ((IfxCblob) params[i]).close();
                        } else if (params[i] instanceof Blob) {
                            JVP.traceable.tracePrint("JVP.JLM.INVOKE", 2,
                                                     "Closing BLOB param. Method: " +
                                                     udrMethod.toString());
                            ((IfxBblob) params[i]).close();
                        }
                    }
                }
            }

            if (TimeEventTrace.tracing) {
                TimeEventTrace.StopEvent(23,
                                         ((DBAThreadImpl) Thread.currentThread()).threadUID) ;
            }
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
            // The UDR's own throwable is unwrapped and logged, so the caller sees the original
            // exception rather than the reflection wrapper.
            Throwable iex = ex.getTargetException();
            JVP.log.log("UDR invocation exception: " + iex.toString());
            if (!(iex instanceof Exception)) {
                throw GenErr.sqle(DBAThreadImpl.UDR_EXCEPTION, iex.toString(), dbLocale);
            }
            throw (Exception) iex;
        }
    } // end invoke().

    /**
     * Precondition: outputParams exists only when numOutput > 0, so callers test numOutput first.
     */
    boolean isOutParam(int index) {
        return outputParams[index];
    }

    /**
     * Returns whether the Java type name javaType is accepted for SQL type sqlType; i is the
     * parameter index, or -1 for the return value. "java.lang.Object" is accepted for every SQL
     * type, and codes with no case here (collections, rows, UDTs, BYTE) pass unchecked. As a side
     * effect a rejected type on a distinct SQL type is accepted and flagged for the SQLData path.
     */
    boolean checkSQLJavaTypeMap(int sqlType, String javaType, long lminfo, int i) {
        boolean res = true;

        // Map from user java to JVP is done in IfxToJavaTable.
        // The check done here validates the type passed by the user
        // to the user specified java class
        if (javaType.equals("java.lang.Object")) {
            return res;
        }
        switch (sqlType) {
        case IfxConstants.IFXBOOLEAN:
            if (!javaType.equals("boolean") &&
                !javaType.equals("java.lang.Boolean")) {
                res = false;
            }
            break;
        case IfxConstants.IFXCHAR:
            if (!javaType.equals("char") &&
                !javaType.equals("java.lang.Character") &&
                !javaType.equals("java.lang.String")) {
                res = false;
            }
            break;
        case IfxConstants.IFXCBLOB:
            if (!javaType.equals("java.sql.Clob") &&
                !javaType.equals("com.informix.jdbc.IfxCblob")) {
                res = false;
            }
            break;
        case IfxConstants.IFXBBLOB:
            if (!javaType.equals("java.sql.Blob") &&
                !javaType.equals("com.informix.jdbc.IfxBblob")) {
                res = false;
            }
            break;
        case IfxConstants.IFXVCHAR:
        case IfxConstants.IFXINTERVAL:
        case IfxConstants.IFXNCHAR:
        case IfxConstants.IFXNVCHAR:
        case IfxConstants.IFXLVARCHAR:
        case IfxConstants.IFXIMPEXP:
            if (!javaType.equals("java.lang.String")) {
                res = false;
            }
            break;
        case IfxConstants.IFXDECIMAL:
        case IfxConstants.IFXMONEY:
            if (!javaType.equals("java.math.BigDecimal")) {
                res = false;
            }
            break;
        case IfxConstants.IFXSMINT:
            if (!javaType.equals("short") &&
                !javaType.equals("java.lang.Short")) {
                res = false;
            }
            break;
        // INT accepts long and Long as well as int and Integer; convertInputParam then passes a
        // Long, and setRetAndOutputParams narrows a returned Long with intValue.
        case IfxConstants.IFXINT:
            if (!javaType.equals("int") &&
                !javaType.equals("java.lang.Integer") &&
                !javaType.equals("long") &&
                !javaType.equals("java.lang.Long")) {
                res = false;
            }
            break;
        case IfxConstants.IFXINT8:
            if (!javaType.equals("long") &&
                !javaType.equals("java.lang.Long")) {
                res = false;
            }
            break;
        case IfxConstants.IFXFLOAT:
            if (!javaType.equals("double") &&
                !javaType.equals("java.lang.Double")) {
                res = false;
            }
            break;
        case IfxConstants.IFXSMFLOAT:
            if (!javaType.equals("float") &&
                !javaType.equals("java.lang.Float")) {
                res = false;
            }
            break;
        case IfxConstants.IFXDATE:
            if (!javaType.equals("java.sql.Date")) {
                res = false;
            }
            break;
        case IfxConstants.IFXDTIME:
            if (!javaType.equals("java.sql.Time") &&
                !javaType.equals("java.sql.Timestamp")) {
                res = false;
            }
            break;
        case IfxConstants.IFXSENDRECV:
        case IfxConstants.IFXIMPEXPBIN:
            if (!javaType.equals("com.informix.jdbc.IfxDataPointer")) {
                res = false;
            }
            break;
        }

        // Check if the java type passed by the user maps to a distinct type
        // declared by the user. If yes, set a flag that would be used later.

        if (!res &&
            UDRLMInfo.isTypeDistinct(lminfo, i)) {
            // Example: a parameter whose SQL type is a distinct type over INT, declared with a
            // user SQLData class, fails the INT case above, is accepted here, and is read with
            // convertDistinctInputWithMap on each call.
            res = true;
            if (i == -1) {    // return value.
                distinctRetWithMap = true;
            } else {
                distinctParamWithMap[i] = true;
            }
        }
        return res;
    }

    /**
     * Index -1 reads the return value's flag; any other index reads the flag of that parameter.
     */
    private boolean isDistinctTypeWithMap(int i) {
        if (i == -1) {
            return distinctRetWithMap;
        } else {
            return distinctParamWithMap[i];
        }
    }

    /**
     * Builds the argument from the user's class: javaParamTypes[i] needs an accessible no-arg
     * constructor and must implement SQLData. readSQL reads parameter i through a SQLDistinctInput
     * set up with the parameter's base SQL type code, and receives the parameter's SQL type name.
     */
    void convertDistinctInputWithMap(long lminfo, int i)
            throws SQLException {

        SQLData udtObj = null;
        // Instantiate using the class provided by the user.
        try {
            udtObj = (SQLData) javaParamTypes[i].newInstance();
        } catch (InstantiationException ine) {
            throw GenErr.sqle(-9451,
                    javaParamTypes[i].getName() + ":" + ine.toString());
        } catch (IllegalAccessException ille) {
            throw GenErr.sqle(-9451,
                    javaParamTypes[i].getName() + ":" + ille.toString());
        }
        // Call the SQLData interface for reading the data.
        SQLInput sqlIn = new SQLDistinctInput(dbaMonitor, udrConn, lminfo, i, sqlParamTypes[i]);
        if (paramTypeNames == null) {
            paramTypeNames = getParamTypeNames();
        }
        String sqlName = paramTypeNames[i];
        udtObj.readSQL(sqlIn, sqlName);
        params[i] = udtObj;
    }

    /**
     * Sets params[i] from argument i according to its SQL type. SQL NULL becomes null, except that
     * a primitive Java parameter (char, short, int, long, float, double, boolean) raises -9452
     * because a primitive cannot hold null. A SQL type with no case leaves params[i] as it was.
     */
    void convertInputParam(long lminfo, int i) throws SQLException {
        if (inParamValues == null) {
            inParamValues = new byte[totalParams][];
        }

        // get char encoding first time.

        if (!gotEnc) {
            setEnc();
        }

        // allocate space for value of some types.

        switch (sqlParamTypes[i]) {
        case IfxConstants.IFXINTERVAL:
        case IfxConstants.IFXDATE:
        case IfxConstants.IFXDTIME:
        case IfxConstants.IFXINT8:
        case IfxConstants.IFXCBLOB:
        case IfxConstants.IFXBBLOB:
            // These types are read into a fixed buffer sized by getParamMaxLength, allocated once
            // per parameter and reused by later calls.
            if (inParamValues[i] == null) {
                int maxlen = UDRLMInfo.getParamMaxLength(lminfo, i);
                inParamValues[i] = new byte[maxlen];
            }
            break;

        default:    // no allocation needed
            break;
        }

        // convert by type.
        switch (sqlParamTypes[i]) {

        case IfxConstants.IFXCHAR: {
            String s = convertStringInputParam(lminfo, i);
            // A NULL string raises -9452 for a primitive char and becomes null otherwise; String
            // and Object parameters receive the whole string, and a Character parameter receives
            // only the first character, so "xyz" arrives as 'x'.
            if (s == null) {
                // passed a null string.
                if (javaParamTypes[i] == JavaToClass("char")) {
                    // 'char' cannot be null.
                    throw GenErr.sqle(-9452, "char", dbLocale);
                }
                // null can be assigned to objects.
                params[i] = null;
            } else if (javaParamTypes[i] == stringClass
                       || javaParamTypes[i] == objectClass) {
                // allow passing of java string.
                params[i] = s;
            } else {
                // pick the first char of the string.
                char c = s.charAt(0);
                // wrap char primitive as a Character.
                params[i] = new Character(c);
            }
            break;
        }

        case IfxConstants.IFXSMINT: {
            short s = UDRLMInfo.getShortInputParamValue(lminfo, i);
            // A SMALLINT is NULL when it equals SMINTNULL; a short parameter then raises -9452, a
            // Short receives null, and any other value is boxed as a Short.
            if (s == SMINTNULL) {
                if (javaParamTypes[i] == JavaToClass("short")) {
                    throw GenErr.sqle(-9452, "short", dbLocale);
                }
                params[i] = null;
            } else {
                // wrap short primitive as a Short
                params[i] = new Short(s);
            }
            break;
        }

        case IfxConstants.IFXINT: {
            int iVal;
            iVal = UDRLMInfo.getIntInputParamValue(lminfo, i);
            // An INT is NULL when it equals INTNULL; int and long parameters cannot take it and
            // raise -9452.
            if (iVal == INTNULL) {
                if (javaParamTypes[i] == intClass
                    || javaParamTypes[i] == JavaToClass("long")) {
                    throw GenErr.sqle(-9452, "int/long", dbLocale);
                }
                params[i] = null;
            } else {
                // Example: the value 42 reaches an int or Integer parameter as Integer(42), and a
                // long or Long parameter (accepted for INT by the type check) as Long(42).
                if (javaParamTypes[i] == intClass
                    || javaParamTypes[i] == integerClass) {
                    // can be an int or an Integer.
                    params[i] = new Integer(iVal);
                } else {
                    // wrap long primitive as a Long
                    // can be a long or a Long.
                    params[i] = new Long(iVal);
                }
            }
            break;
        }

        case IfxConstants.IFXFLOAT: {
            // The NULL indicator comes back through this one-element array, since every double
            // value is a valid number; the same holds for the float case below.
            boolean[] isNull = new boolean[1];
            isNull[0] = false;
            double d = UDRLMInfo.getDoubleInputParamValue(lminfo, isNull, i);
            if (isNull[0]) {
                if (javaParamTypes[i] == JavaToClass("double")) {
                    throw GenErr.sqle(-9452, "double", dbLocale);
                }
                params[i] = null;
            } else {
                params[i] = new Double(d);
            }
            break;
        }

        case IfxConstants.IFXSMFLOAT: {
            boolean[] isNull = new boolean[1];
            isNull[0] = false;
            float f = UDRLMInfo.getFloatInputParamValue(lminfo, isNull, i);
            if (isNull[0]) {
                if (javaParamTypes[i] == JavaToClass("float")) {
                    throw GenErr.sqle(-9452, "float", dbLocale);
                }
                params[i] = null;
            } else {
                params[i] = new Float(f);
            }
            break;
        }

        case IfxConstants.IFXDECIMAL:
        case IfxConstants.IFXMONEY: {
            // The argument comes as unscaled digits plus a scale: "12345" with scale 2 becomes
            // 123.45. A null string means SQL NULL.
            int[] scale = new int[1];
            String decstr =
                    UDRLMInfo.getParamValueAsString(lminfo, i, scale);
            if (decstr == null) {
                params[i] = null;
            } else {
                params[i] = new BigDecimal(new BigInteger(decstr, 10), scale[0]);
            }
            break;
        }

        case IfxConstants.IFXDATE:
            UDRLMInfo.getParamValue(lminfo, i, inParamValues[i], null);
            params[i] = IfxToJavaType.IfxToJavaDate(inParamValues[i], (short) 0);
            break;

        case IfxConstants.IFXDTIME: {
            int[] encLen = new int[1];
            int len = inParamValues[i].length;
            // The reused buffer is zeroed before each read so that bytes left over from an
            // earlier, longer value do not reach the decoder.
            for (int j = 0; j < len; j++) {inParamValues[i][j] = 0;}
            UDRLMInfo.getParamValue(lminfo, i, inParamValues[i], encLen);

            // encLen receives the encoded qualifier length from getParamValue, which the decoder
            // needs to interpret the value. The decoded object is a Timestamp, and a Time
            // parameter receives new Time with the same millisecond value.
            params[i] = IfxToJavaType.IfxToJavaDateTime(inParamValues[i], (short) encLen[0]);
            if (javaParamTypes[i] == JavaToClass("java.sql.Time") &&
                params[i] != null) {
                params[i] = new Time(((Timestamp) params[i]).getTime());
            }
            break;
        }

        case IfxConstants.IFXVCHAR:
        case IfxConstants.IFXNCHAR:
        case IfxConstants.IFXNVCHAR:
        case IfxConstants.IFXLVARCHAR:
            // Variable-length and national character types pass the decoded String directly; a
            // NULL argument gives null.
            params[i] = convertStringInputParam(lminfo, i);
            break;

        case IfxConstants.IFXINTERVAL: {
            int[] encLen = new int[1];
            int len = inParamValues[i].length;
            // Cleared like the DTIME buffer before reading; a decoded interval becomes its trimmed
            // string form, and a null decode leaves params[i] null.
            for (int j = 0; j < len; j++) {inParamValues[i][j] = 0;}
            UDRLMInfo.getParamValue(lminfo, i, inParamValues[i], encLen);
            Interval itrvl = IfxToJavaType.IfxToJavaInterval(inParamValues[i], (short) encLen[0]);
            if (itrvl != null) {
                params[i] = itrvl.toString();
            } else {
                params[i] = null;
            }
            if (params[i] != null) {
                params[i] = ((String) params[i]).trim();
            }
            break;
        }

        case IfxConstants.IFXINT8: {
            UDRLMInfo.getParamValue(lminfo, i, inParamValues[i], null);
            // a zero sign short marks a NULL int8.
            byte[] bSign = new byte[2];
            // The first two bytes are read as a short; a zero value marks SQL NULL, which a
            // primitive long parameter cannot take, and any other value means the whole buffer
            // decodes as the long.
            System.arraycopy(inParamValues[i], 0, bSign, 0, 2);
            short sign = IfxToJavaType.IfxToJavaSmallInt(bSign, (short) 0);
            if (sign != 0) {
                params[i] = new Long(IfxToJavaType.IfxToJavaLongInt(inParamValues[i], (short) 0));
            } else {
                if (javaParamTypes[i] == JavaToClass("long")) {
                    throw GenErr.sqle(-9452, "long", dbLocale);
                }
                params[i] = null;
            }

            break;
        }

        // BLOB specific
        case IfxConstants.IFXCBLOB:
        case IfxConstants.IFXBBLOB:
            // The raw locator bytes of the large object are read into the buffer, and processLO
            // wraps them as a Blob or Clob.
            UDRLMInfo.getParamValue(lminfo, i, inParamValues[i], null);
            processLO(lminfo, i, inParamValues[i]);
            break;

        // collections and rows
        case IfxConstants.IFXSET:
        case IfxConstants.IFXLIST:
        case IfxConstants.IFXMULTISET:
        // Collections and rows are rebuilt from their column bytes: the column is read from the
        // jdr, turned into an IfxObject for column i + 1, given the connection's type map when the
        // type is mapped, and then converted to a Java array or object.
        case IfxConstants.IFXROW: {
            Connection jdbcConn = null;
            UDREnv env = getUDREnv();

            // The parameter type names are refreshed from the UDREnv on each call of this case,
            // and also replace the cached array other cases read.
            paramTypeNames = env.getParamTypeName();
            String sqlName = paramTypeNames[i];
            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     "  >> convertInputParam compt: " + sqlName);

            jdbcConn = env.getJdbcConn();

            int length = UDRLMInfo.getUDTLength(lminfo, i);

            IfxResultSetMetaData desc = null;

            SAPIRequestFreeList sapiFreeList = null;
            SAPIRequestImpl req = null;
            long jdr = UDRLMInfo.getJdr(lminfo);
            // The jdr column length sets the size of the byte array that fillColArray fills; a
            // null result from fillColArray marks a NULL argument.
            int jdr_len = UDRLMInfo.getColLen(jdr, i);

            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     "len " + length + " jdr_len is " + jdr_len);
            IfxDirectProtocol proto = (IfxDirectProtocol) ((IfxDirectConnection) jdbcConn).getProto();
            desc = proto.getMetaData();
            // The result-set metadata is built only once per connection, from a SAPI request
            // borrowed from the free list and given back at once. It is then stored on the
            // connection for later calls.
            if (desc == null) {
                sapiFreeList = UDRDBAContextImpl.getSapiFreeList();
                try {
                    req = sapiFreeList.getFromFreeList();
                } catch (Exception e) {
                    throw (SQLException) e;
                }
                int numcols = req.getJdrNumCols(jdr);

                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         "numcols " + numcols);
                desc = new IfxResultSetMetaData(numcols, (IfxConnection) jdbcConn);
                req.initOutputResultSetMetaData(desc, jdr);
                ((IfxDirectConnection) jdbcConn).setResultSetMetaData(desc);
                sapiFreeList.returnToFreeList(req);
            }

            byte[] arr = new byte[jdr_len] ;
            JVP.traceable.tracePrint("JVP", 3,
                                     "arr  size is " + arr.length);
            byte[] ba = null;
            ba = UDRLMInfo.fillColArray(jdr, i, arr, jdr_len) ;
            JVP.traceable.tracePrint("JVP", 3,
                                     "ba is" + ba + " size is " + (ba == null ? 0 : ba.length));

            IfxObject obj = null;
            try {
                // The connection builds the IfxObject for the column's type from the metadata;
                // columns are numbered from 1, hence i + 1.
                obj = ((IfxDirectConnection)jdbcConn).makeInstance(i + 1);
            } catch (Exception e) {
                e.printStackTrace();
                throw GenErr.sqle(-9451, sqlName + ":" + e.toString(), dbLocale);
            }
            // No column bytes means the argument is SQL NULL. The object is nullified and the
            // UDR gets null.
            if (ba == null) {
                obj.nullify();
                params[i] = null;
                break;
            } else {
                try {
                    obj.fromIfx(ba);
                } catch (SQLException sqle) {
                    System.out.println(sqle.toString());
                    sqle.printStackTrace();
                    throw sqle;
                }
            }

            // The bytes may still decode to a NULL value, which is passed as null without looking
            // up a type map.
            if (obj.isNull()) {params[i] = null; break; // got null out of here
            }

            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     " got obj " + obj.toString());


            // Collections use the literal names "set", "list" and "multiset" as map keys, while a
            // row uses its extended type name from the metadata of column i + 1.
            String xtdtypeName = null;
            if (sqlParamTypes[i] == IfxConstants.IFXSET) {
                xtdtypeName = "set";
            } else if (sqlParamTypes[i] == IfxConstants.IFXLIST) {
                xtdtypeName = "list";
            } else if (sqlParamTypes[i] == IfxConstants.IFXMULTISET) {
                    xtdtypeName = "multiset";
            } else {

                xtdtypeName = desc.getExtendedName(i + 1);
            }

            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     "  xtdtypename is " + xtdtypeName);
            Map map = null;
            boolean[] toArray = new boolean[2];
            // toArray[0] is set when the name maps to IfxArray, so that a collection is handed
            // over as an array rather than a plain object.
            map = checkTypeMap(jdbcConn, xtdtypeName, toArray);
            if (map != null) {
                if (JVP.traceable.traceLevel("JVP") >= 5) {
                    JVP.traceable.tracePrint("JVP.JLM.PARAM", 5,
                                             " 0000 PI Setting Map into obj " + obj.toString()) ;
                    dumpMap(map);
                }
                obj.setTypeMap(map);
            } else {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 5, " checkTypeMap MAP is NULL") ;
            }

            Object tmp;
            if (toArray[0] == true) {
                tmp = ((IfxCollection) obj).toArray();
            } else {
                tmp = obj.toObject();
            }
            try {
                if (tmp instanceof Struct) {
                    params[i] = (Struct) tmp;
                } else if (tmp instanceof java.sql.Array) {
                    params[i] = (java.sql.Array) tmp;
                } else {
                    params[i] = tmp;
                }
            } catch (Exception E) {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         "  Failed to cast " + tmp.toString());
                E.printStackTrace();
            }
            if (params[i] != null) {
                Class cl = params[i].getClass();
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         "  toObject params[" + i + "] is " + cl.getName());
            } else {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         "  toObject params[" + i + "] is NULL");
            }
            break;
        }

        // user-defined types
        case IfxConstants.IFXUDTVAR:
        case IfxConstants.IFXUDTFIXED: {
            // A zero data handle marks SQL NULL; otherwise the handle and the length from
            // UDRLMInfo describe the bytes that readSQL consumes.
            long udtPtr = UDRLMInfo.getUDTArgDataHandle(lminfo, i);

            // A zero handle means the argument is SQL NULL, so nothing is read and the UDR gets
            // null.
            if (udtPtr == 0) {
                params[i] = null;
                break;
            }

            int length = UDRLMInfo.getUDTLength(lminfo, i);
            SQLData udtObj = null;
            // Instantiate using the class provided by the user.
            try {
                // The class here is the external class chosen for the parameter's SQL type when
                // the signature declared an interface, so it must implement SQLData and have an
                // accessible no-arg constructor.
                udtObj = (SQLData) javaParamTypes[i].newInstance();
            } catch (InstantiationException ine) {
                throw GenErr.sqle(-9451,
                        javaParamTypes[i].getName() + ":" + ine.toString(),
                        dbLocale);

            } catch (IllegalAccessException ille) {
                throw GenErr.sqle(-9451,
                        javaParamTypes[i].getName() + ":" + ille.toString(),
                        dbLocale);
            }
            // Call the SQLData interface for reading the data.
            SQLInput sqlIn = new IfmxSQLInStream(dbaMonitor, udrConn, udtPtr, length);
            if (paramTypeNames == null) {
                paramTypeNames = getParamTypeNames();
            }
            String sqlName = paramTypeNames[i];

            udtObj.readSQL(sqlIn, sqlName);
            params[i] = udtObj;
            break;
        }

        case IfxConstants.IFXBOOLEAN: {
            // -1 marks NULL, 0 is false and any other value is true; for example 1 becomes
            // Boolean.TRUE, and NULL raises -9452 for a primitive boolean.
            int ival = UDRLMInfo.getBooleanInputParamValue(lminfo, i);
            if (ival != -1) {        // not NULL.
                boolean b;
                if (ival == 0) {
                    b = false;
                } else {
                    b = true;
                }
                // wrap bool primitive as a Boolean
                // can be a bool or a Boolean.
                params[i] = new Boolean(b);
            } else {    // NULL.
                if (javaParamTypes[i] == booleanClass) {
                    // can't be null.
                    throw GenErr.sqle(-9452, "boolean", dbLocale);
                }
                params[i] = null;
            }
            break;
        }

        case IfxConstants.IFXIMPEXP: {
            // IMPEXP passes the decoded text into the data pointer, while the binary and
            // send/receive forms below carry only lminfo and the index.
            String in = convertStringInputParam(lminfo, i);
            params[i] = new IfxDataPointer(lminfo, i, in);
            break;
        }

        case IfxConstants.IFXSENDRECV:
        case IfxConstants.IFXIMPEXPBIN:
            params[i] = new IfxDataPointer(lminfo, i, null);
            break;

        default:
            break;
        }
    } // end convertInputParam.

    /**
     * Finds a type map containing xtdtypeName and reports through toArray[0] whether that name
     * maps to IfxArray. The connection's own map is used when the type cache is enabled and
     * already has the name; otherwise the map is rebuilt with cacheAllUdtExtNames. Returns null
     * when the rebuild fails or still lacks the name, and the caller then sets no map.
     */
    private Map checkTypeMap(Connection jdbcConn, String xtdtypeName,
                             boolean[] toArray) {
        Map map = null;
        String udtExtName = null;
        boolean newmap = false;
        Class classFound = null;
        toArray[0] = false;

        JVP.traceable.tracePrint("JVP.JLM.PARAM", 2,
                                 " checkTypeMap entered: look for " + xtdtypeName);

        try {
            map = ((IfxDirectConnection) jdbcConn).getTypeMap();

        } catch (SQLException se) {
            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     " no map in jdbcConn");
        }

        // The connection's map is trusted only when the type cache property is enabled; with it
        // disabled every call rebuilds the map.
        if (map != null && JVP.properties.getEnableTypeCache()) {
            classFound = (Class) map.get(xtdtypeName);
            if (classFound != null) {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         "map already has " + xtdtypeName);
                if (classFound.getName().equals("com.informix.jdbc.IfxArray")) {
                    toArray[0] = true;
                }
                return map ;
            }
        }

        try {
            // Rebuilds the name-to-class map for all UDT external names of the connection; any
            // exception is traced and treated as no map.
            map = JVPClassLoader.cacheAllUdtExtNames((IfxDirectConnection) jdbcConn);

            if (map == null) {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         " checkTypeMap map is null");
                return null;
            }

        } catch (Exception e) {
            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     " checkTypeMap exc 1: " + e.getMessage() + " " + e.toString());
            return null;
        }

        classFound = (Class) map.get(xtdtypeName);
        JVP.traceable.tracePrint("JVP.JLM.PARAM", 5,
                                 " classFound is " + classFound);

        if (classFound != null) {
            if (classFound.getName().equals("com.informix.jdbc.IfxArray")) {
                toArray[0] = true;
            }
            return map;
        } else {
            return null;
        }
    }

    /**
     * Returns null outside a DBA thread after printing an error; the callers in this class use the
     * result without a null check.
     */
    private UDREnv getUDREnv() {
        if (Thread.currentThread() instanceof DBAThreadImpl) {
            DBAThreadImpl currTh =
                    (DBAThreadImpl) Thread.currentThread();
            return currTh.getUDREnv();
        } else {
            System.out.println("ERROR : Must be a DBAThread");
            return null;
        }
    }

    private String[] getParamTypeNames() {
        UDREnv env = getUDREnv();
        return env.getParamTypeName();
    }

    /**
     * Decodes string argument i with the cached database encoding, or the platform default charset
     * when dbEncoding is null (new String without a charset). The fast path is tried only once a
     * buffer exists; it returns the length, or -1 to request the old path, which copies the bytes
     * from a native pointer and creates or grows the buffer. A zero pointer, or a fast-path result
     * below -1, leaves the result null.
     */
    String convertStringInputParam(long lminfo, int i) throws SQLException {
        int len = -1;
        String s = null;
        if (!gotEnc) {
            setEnc();
        }

        // String types get no buffer in convertInputParam, so the first call for a string
        // parameter always takes the old path, and later calls reuse the buffer it created.
        if (inParamValues[i] != null) {
            len = UDRLMInfo.getStringInputParamValue_fast(lminfo, i, inParamValues[i], inParamValues[i].length);
        }

        if (len >= 0) {
            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                     "convertStringInputParam enc is dbEnc");
            if (dbEncoding == null) {
                s = new String(inParamValues[i], 0, len);
            } else {
                try {
                    // Only the first len bytes are copied out, because the reused buffer may be
                    // longer than this call's value.
                    byte[] str_ba = new byte[len];
                    System.arraycopy(inParamValues[i], 0, str_ba, 0, len);

                    if (JVP.traceable.traceLevel("JVP") > 5) {
                        printBytes(str_ba, "convertStringInputParam");
                    }

                    s = IfxToJavaType.IfxToJavaChar(str_ba, (short) 0, dbEncoding);
                } catch (IOException ioe) {
                    throw GenErr.sqle(-9450, ioe.toString(), dbLocale);
                }
            }
        } else if (len == -1) {                // Use the old path
            long l = UDRLMInfo.
                     getStringInputParamValue(lminfo, i, strParamLen);

            if (l != 0) {
                len = strParamLen[0];
                // The buffer only grows, so it can be longer than this call's string; only its
                // first len bytes are decoded.
                if (inParamValues[i] == null || inParamValues[i].length < len) {
                    inParamValues[i] = new byte[len];
                }
                UDREnvImpl.copyCStringWithLen(l, inParamValues[i], len);

                if (dbEncoding == null) {
                    s = new String(inParamValues[i], 0, len);
                } else {
                    try {
                        if (JVP.traceable.traceLevel("JVP") > 5) {
                            printBytes(inParamValues[i], "convertStringInputParam2");
                        }

                        s = IfxToJavaType.IfxToJavaChar(java.util.Arrays.copyOf(inParamValues[i], len),
                                                        (short) 0, dbEncoding);
                    } catch (IOException ioe) {
                        throw GenErr.sqle(-9450, ioe.toString(), dbLocale);
                    }
                }
            }
        }

        return s;
    }

    /**
     * Wraps the raw locator bytes as an IfxLoc on the current JDBC connection and then, depending
     * on the declared type, as a Blob or Clob through IfxSmBlob. A failure to load java.sql.Blob
     * or java.sql.Clob is raised as -9443, and other SQLExceptions are printed and rethrown.
     */
    private void processLO(long lminfo, int i, byte[] ba)
            throws SQLException {
        JVP.traceable.tracePrint("JVP.JLM.PARAM", 3,
                                 "BLOB ARG" + javaParamTypes[i].toString());
        if (!gotEnc) {
            setEnc();
        }
        IfxLoc loc = null;
        try {
            UDREnv env = getUDREnv();
            Connection jdbcConn = env.getJdbcConn();
            loc = new IfxLoc(ba, jdbcConn);

            // The locator is wrapped as a Blob or Clob when the parameter is declared with that
            // interface or a class that implements it. For any other declared type, params[i] is
            // not set here.
            if (Class.forName("java.sql.Blob").isAssignableFrom(javaParamTypes[i])) {
                IfxSmBlob smb = new IfxSmBlob((IfxConnection) jdbcConn, loc);
                params[i] = smb.toBlob();
            } else if (Class.forName("java.sql.Clob").isAssignableFrom(javaParamTypes[i])) {
                IfxSmBlob smb = new IfxSmBlob((IfxConnection) jdbcConn, loc);
                params[i] = smb.toClob();
            }
        } catch (ClassNotFoundException cnfe) {
            throw GenErr.sqle(-9443,
                    javaParamTypes[i].getName(), dbLocale);
        } catch (SQLException se) {
            System.out.println("SQLException in processLO().");
            se.printStackTrace();
            throw se;
        }
    }

    /**
     * Writes a distinct-type value through the user's SQLData.writeSQL into a SQLDistinctOutput
     * set up for slot i, where -1 is the return value and the base SQL type comes from sqlRetType
     * or sqlParamTypes.
     */
    void convertDistinctOutputWithMap(Object result, long lminfo, int i)
            throws SQLException {

        int ifxtype;
        if (i == -1) {
            ifxtype = sqlRetType;
        } else {
            ifxtype = sqlParamTypes[i];
        }
        SQLDistinctOutput sqlOut = new SQLDistinctOutput(dbaMonitor,
                udrConn, lminfo, i, ifxtype);
        ((SQLData) result).writeSQL(sqlOut);
        // Extra length setting for variable-length UDT distinct types.
        if (ifxtype == IfxConstants.IFXUDTVAR) {
            // Only the variable-length UDT case records the written length; other base types take
            // their size from the base type.
            int len = sqlOut.length();
            UDRLMInfo.setUDTLength(lminfo, i, len);
        }
    }

    // return parameter is indicated by i = -1.
    private void setRetAndOutputParams(Object result, int sqlType, long lminfo, int i)
            throws SQLException {
        byte[] ba = null, ba_len = null, ba_data = null;
        int len = 0, datalen = 0, qual = 0, start = 0;

        if (!gotEnc) {
            setEnc();
        }

        // check if NULL.
        if (UDRLMInfo.nullReturnPtr(lminfo, i)) {
            return;
        }

        switch (sqlType) {

        case IfxConstants.IFXCHAR:
            // char types all seem to come back as a string
        case IfxConstants.IFXVCHAR:
        case IfxConstants.IFXNCHAR:
        case IfxConstants.IFXNVCHAR:
        case IfxConstants.IFXLVARCHAR:
        case IfxConstants.IFXIMPEXP:
            // Without an encoding the string goes through the plain string writer; otherwise it is
            // encoded and split into its length prefix and data bytes.
            if (dbEncoding == null) {
                UDRLMInfo.putStringOutputParamValue(lminfo, result.toString(), i);
            } else {
                try {
                    ba = null;
                    len = 0;
                    ba_data = null;
                    ba = JavaToIfxType.JavaToIfxChar(result.toString(), dbEncoding);

                    if (JVP.traceable.traceLevel("JVP") > 5) {
                        printBytes(ba, "setRetAndOutputParams");
                    }

                    // the first two bytes hold the length, the rest the data.
                    ba_len = new byte[2] ;
                    // Example: encoding "abcde" in a one-byte charset gives 7 bytes, where the
                    // first two hold the length 5 and datalen is 7 - 2 = 5 data bytes passed on
                    // with that length.
                    System.arraycopy(ba, 0, ba_len, 0, 2);
                    len = IfxToJavaType.IfxToJavaSmallInt(ba_len, (short) 0);
                    datalen = ba.length - 2;
                    ba_data = new byte[datalen];
                    System.arraycopy(ba, 2, ba_data, 0, datalen);
                    ba = null;
                } catch (IOException ioe) {
                    throw GenErr.sqle(-9450, ioe.toString(), dbLocale);
                }

                UDRLMInfo.putStringOutputParamValue_enc(lminfo, ba_data, len, i);
            }
            break;

        case IfxConstants.IFXBOOLEAN:
            UDRLMInfo.putBooleanOutputParamValue(lminfo, (Boolean) result, i);
            break;

        case IfxConstants.IFXCBLOB:
        case IfxConstants.IFXBBLOB:
            IfxLocator locator;
            // Both large-object types are written as their raw locator bytes; a value that is not
            // an IfxBblob is cast to IfxCblob.
            if (result instanceof IfxBblob) {
                locator = ((IfxBblob) result).getLocator();
            } else {
                // Clob
                locator = ((IfxCblob) result).getLocator();
            }
            IfxLoc ifxLoc = new IfxLoc(locator);
            ba = ifxLoc.getRawLocator();
            UDRLMInfo.putByteArrayOutputParamValue(lminfo, ba, ba.length, i);
            break;

        case IfxConstants.IFXSMINT:
            UDRLMInfo.putShortOutputParamValue(lminfo, (Short) result, i);
            break;

        case IfxConstants.IFXINT:
            // the value may be an Integer or a Long.
            int intVal;
            // Long.intValue keeps only the low 32 bits, so a returned Long of 4294967297 is
            // written as 1.
            if (result instanceof Integer) {
                intVal = ((Integer) result).intValue();
            } else {
                intVal = ((Long) result).intValue();
            }
            UDRLMInfo.putIntOutputParamValue(lminfo, intVal, i);

            break;

        case IfxConstants.IFXSMFLOAT:
            UDRLMInfo.putFloatOutputParamValue(lminfo, (Float) result, i);
            break;

        case IfxConstants.IFXFLOAT:
            UDRLMInfo.putDoubleOutputParamValue(lminfo, (Double) result, i);
            break;

        case IfxConstants.IFXDECIMAL:
        case IfxConstants.IFXMONEY:
            // The inverse of the input conversion: 123.45 is written as the unscaled digits
            // "12345" with scale 2.
            String str = ((BigDecimal) result).unscaledValue().toString();
            int scale = ((BigDecimal) result).scale();
            UDRLMInfo.putDecString(lminfo, str, i, scale);
            break;

        case IfxConstants.IFXINTERVAL:
            // get type qualifier.
            qual = UDRLMInfo.getIntervalQual(lminfo, i);
            // The start field is bits 4 to 7 of the qualifier: qual 0x24 gives start 2, which
            // takes the year/month branch, while 0x35 gives 3, which takes the day/fraction
            // branch.
            start = (qual >> 4) & 0xf;
            if (start <= 2) {    // year/month interval.
                IntervalYM iym = new IntervalYM((String) result, (short) qual);
                ba = JavaToIfxType.JavaToIfxInterval(iym);
            } else {
                IntervalDF idf = new IntervalDF((String) result, (short) qual);
                ba = JavaToIfxType.JavaToIfxInterval(idf);
            }
            UDRLMInfo.putParamValue(lminfo, ba, i);
            break;

        case IfxConstants.IFXDATE:
            ba = JavaToIfxType.JavaToIfxDate((Date) result);
            UDRLMInfo.putParamValue(lminfo, ba, i);
            break;

        case IfxConstants.IFXDTIME:
            // A Time or a Timestamp result is accepted, matching the two Java types the type check
            // allows for DATETIME.
            if (result instanceof Time) {
                Time t = (Time) result;
                ba = JavaToIfxType.JavaToIfxDateTime(t);
            } else {
                Timestamp ts = (Timestamp) result;
                ba = JavaToIfxType.JavaToIfxDateTime(ts);
            }
            UDRLMInfo.putParamValue(lminfo, ba, i);
            break;
        case IfxConstants.IFXINT8:
            ba = JavaToIfxType.JavaToIfxLongInt(((Long)result).longValue());
            UDRLMInfo.putParamValue(lminfo, ba, i);
            break;

        // Collections and rows are serialised through an IfxObject: arrays and Collections become
        // a collection instance, an IfxObject is used as is, and anything else becomes a row built
        // from the value. The SQL type name of the slot, when known, guides the conversion.
        case IfxConstants.IFXSET:
        case IfxConstants.IFXLIST:
        case IfxConstants.IFXMULTISET:
        case IfxConstants.IFXROW:
        	JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                    "  >>  setRetAndOutputParams: " + i + " result is " + result);

            UDREnv env = getUDREnv();
            String returnTypeName = null;
            if (i == -1) {
                returnTypeName = env.getReturnTypeName();
            }
           
            
            if (paramTypeNames == null) {
                paramTypeNames = env.getParamTypeName();
            }
            
            if (i >= 0) {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
    	            		             " setRetAndOut OUT type " + paramTypeNames[i]);
            } else {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
    	            		             " setRetAndOut RET type " + returnTypeName);
            }
      
            
            Connection jdbcConn = env.getJdbcConn();
            IfxDirectConnection idc = (IfxDirectConnection) jdbcConn;

            if (i >= 0) {
                // For an output parameter params[i] is the holder array, so the traced name is
                // that array's class, not the value's.
                Class cl = params[i].getClass();
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         "  params[" + i + "] is " + cl.getName());
            }

            IfxObject obj = null;
            String sqlTypeString = null;
            
            if (i >= 0) {
            	// For the return value the name comes from the UDREnv's return type; when it is
            	// null, fromObject is called without a type name.
            	sqlTypeString = paramTypeNames[i];
            } else if (returnTypeName != null) {
            	sqlTypeString = returnTypeName;
            }
            
            JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
    	            		         " +++++ sqlTypeString " + sqlTypeString);
            IfxConnection iconn = (IfxConnection)jdbcConn;
            
            
            // Arrays and Collections are written as a collection instance, an IfxObject is sent as
            // is, and any other value is built as a row.
            if (result instanceof java.sql.Array || result instanceof Collection) {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         "Array/Collection param");
                // The instance is created with the IFXSET code for every collection kind; the SQL
                // type name then passed to fromObject is what names the actual collection type.
                obj = idc.makeInstanceFromIfxType(jdbcConn, (short) IfxConstants.IFXSET);
                IfxCollection coll = (IfxCollection) obj;
                obj.setTypeMap(idc.getTypeMap());
                if (sqlTypeString != null) {
                    coll.fromObject(result, sqlTypeString);
                } else {
                    obj.fromObject(result);
                }

            }
            
            else if (result instanceof IfxObject) {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         " IfxObject param");
                obj = (IfxObject) result;
            } else {
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         " ~~~~~~~~~~~ userType/Struct param");
                // Any value that is not an array, Collection or IfxObject, such as a Struct or
                // SQLData object, is built into a row with the connection's type map.
                obj = idc.makeInstanceFromIfxType(jdbcConn, (short) IfxConstants.IFXROW);
                IfxRow row = (IfxRow) obj;

                obj.setTypeMap(idc.getTypeMap());
                if (sqlTypeString != null) {
                    row.fromObject(result, sqlTypeString, iconn);
                } else {
                    obj.fromObject(result);
                }
            }

            ba = null;
            try {
                ba = obj.toIfx();
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4,
                                         " ba is " + ba + " ba.len is " + ba.length);
            } catch (Exception e) {
                e.printStackTrace();
                throw GenErr.sqle(-9450, e.toString(), dbLocale);
            }

            int putFailed = 0 ;
            // A null byte array writes nothing and then falls through to nullify the object.
            if (ba != null) {
                putFailed = UDRLMInfo.putByteArrayOutputParamValue(lminfo, ba, ba.length, i);
            }

            // A serialisation failure has been raised above. The conversion counts as done only if
            // the put returned 0. Otherwise the object is nullified.
            if ((ba != null) && (putFailed == 0)) {
                break;
            }

            if (obj == null) {
                obj = idc.makeInstanceFromIfxType(jdbcConn, (short) IfxConstants.IFXSET);
            }
            obj.nullify();
            break;


        // user-defined types
        case IfxConstants.IFXUDTVAR:
        case IfxConstants.IFXUDTFIXED:
            long udtPtr;
            // The data handle of the return value or of the output argument receives the bytes
            // writeSQL produces, and the number of bytes written is then recorded as the UDT
            // length.
            if (i == -1) {
                udtPtr = UDRLMInfo.getUDTRetDataHandle(lminfo);
            } else {
                udtPtr = UDRLMInfo.getUDTArgDataHandle(lminfo, i);
            }
            IfmxSQLOutStream sqlOut = new IfmxSQLOutStream(dbaMonitor, udrConn, udtPtr);
            ((SQLData) result).writeSQL(sqlOut);
            int len2 = sqlOut.length();
            UDRLMInfo.setUDTLength(lminfo, i, len2);
            break;

        case IfxConstants.IFXSENDRECV:
        case IfxConstants.IFXIMPEXPBIN:
            IfxDataPointer ret = (IfxDataPointer) result;
            // The length is taken from the data pointer the UDR returned, and it is recorded on
            // the slot being written (-1 for the return value).
            UDRLMInfo.setUDTLength(ret.lminfo, i, ret.written);
            break;

        default:
            break;
        } // end switch.
    } // end output conversion method.

    /**
     * Returns the signature text read from lminfo, so traces and messages show which routine an
     * instance serves.
     */
    public String toString() {
        return signature;
    }

    /**
     * Masking after the shift undoes sign extension: (byte) 0xAF is -81, -81 >> 4 is -6, -6 & 0x0f
     * is 0xa and -81 & 0x0f is 0xf, giving "af".
     */
    public String byteToHex(byte b) {
        char[] hexDigit = {
                                  '0', '1', '2', '3', '4', '5', '6', '7',
                                  '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };

        return new String(array);
    }

    /**
     * Prints each byte on its own line as name[k] = 0xhh; the callers use it only when the JVP
     * trace level is above 5.
     */
    public void printBytes(byte[] array, String name) {
        for (int k = 0; k < array.length; k++) {
            System.out.println(name+"[" + k + "] = " + "0x" +
                               byteToHex(array[k]));
        }
    }

    /**
     * Copies the DBA thread's encoding and locale into this instance and sets gotEnc. On any other
     * thread it prints an error and leaves gotEnc false, so the next check tries again.
     */
    private void setEnc() {
        if (Thread.currentThread() instanceof DBAThreadImpl) {
            DBAThreadImpl thr = (DBAThreadImpl) Thread.currentThread();
            dbEncoding = thr.getEncoding();
            dbLocale = thr.getLocale();
            gotEnc = true;
        } else {
            System.out.println("ERROR : Must be a DBAThread");
        }
    }

    /**
     * Traces each class stored in the map at level 4; convertInputParam calls it only when the JVP
     * trace level is at least 5.
     */
    private void dumpMap(Map map) {
        Collection collobj = map.values();
        if (collobj != null) {
            Iterator it = collobj.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                JVP.traceable.tracePrint("JVP.JLM.PARAM", 4, 
                		"IfxComplexInput.getTypeClass: obj " + obj.toString());
            } 
            return;
        }
    }
}
