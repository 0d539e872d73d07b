/*
 * The server stand-in: a command-line program that does the database server's part for the JVP.
 * It loads its native library (stubs/native), starts the JVP, runs Java routine calls through
 * the JVP's entry points and every other SQL statement through the direct JDBC driver.
 */
package dbserver;

import com.informix.jdbc.IfxDriver;
import com.informix.lang.IfxTypes;
import informix.jvp.dbapplet.impl.DBAThreadImpl;
import informix.jvp.dbapplet.impl.UDRDBAContextImpl;
import informix.jvp.dbapplet.impl.UDRLMInfo;
import informix.jvp.impl.JVPStartUpImpl;

import java.io.*;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.LocalDate;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBServer
{
    static final PrintStream out = System.out;
    static final int WAIT = 120;
    static final LocalDate DAY0 = LocalDate.of(1899, 12, 31);
    static String dir = "dbs", db = "testdb", user = System.getProperty("user.name"), locale = "en_US.utf8";
    static long tcb;
    static Charset cs = StandardCharsets.UTF_8;
    static DBAThreadImpl thread;
    static Connection conn;

    static final String[][] BUILTINS = {
        {"sqlj.install_jar", "procedure sqlj.install_jar(lvarchar, char(255), int)", "JarHandler.installJar(java.lang.String, java.lang.String, int)"},
        {"sqlj.replace_jar", "procedure sqlj.replace_jar(lvarchar, char(255))", "JarHandler.replaceJar(java.lang.String, java.lang.String)"},
        {"sqlj.remove_jar", "procedure sqlj.remove_jar(char(255), int)", "JarHandler.removeJar(java.lang.String, int)"},
        {"sqlj.alter_java_path", "procedure sqlj.alter_java_path(char(255), lvarchar)", "JarHandler.alterJavaPath(java.lang.String, java.lang.String)"},
        {"sqlj.setudtextname", "procedure sqlj.setUDTextName(char(255), lvarchar)", "JarHandler.setUDTExternalName(java.lang.String, java.lang.String)"},
        {"sqlj.unsetudtextname", "procedure sqlj.unsetUDTextName(char(255))", "JarHandler.unsetUDTExternalName(java.lang.String)"},
        {"sqlj.registerjudtfuncs", "procedure sqlj.registerJUDTfuncs(char(255))", "JarHandler.registerJUDTfuncs(java.lang.String)"},
        {"sqlj.unregisterjudtfuncs", "procedure sqlj.unregisterJUDTfuncs(char(255))", "JarHandler.unregisterJUDTfuncs(java.lang.String)"},
        {"jvpcontrol", "function jvpcontrol(lvarchar) returns lvarchar with (iterator)", "JVPControl.JVPControlUDR(java.lang.String)"},
    };

    static final String[] TYPES = {"char", "character", "smallint", "integer", "int", "serial", "float", "double",
        "smallfloat", "real", "decimal", "dec", "numeric", "date", "money", "datetime", "byte", "varchar", "interval",
        "nchar", "nvarchar", "int8", "bigint", "serial8", "bigserial", "set", "multiset", "list", "row", "lvarchar",
        "sendrecv", "boolean", "impexp", "impexpbin", "clob", "blob"};
    static final int[] CODES = {0, 0, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 5, 7, 8, 10, 11, 13, 14, 15, 16, 17, 17, 17, 17,
        19, 20, 21, 22, 43, 44, 45, 46, 47, 101, 102};
    static final String[] FIELDS = {"year", "month", "day", "hour", "minute", "second", "fraction"};

    static native long session(long tcb, String db, String user, String locale);
    static native long signals(long tcb);
    static native long waitSignal(long tcb, long seen, int secs);
    static native long newCall(long tcb, String module, String signature, String sqlname, int nparams);
    static native void setSlot(long call, int i, int type, String typeName, boolean out, int maxlen, boolean distinct, int qual);
    static native void setValue(long call, int i, byte[] value, int scale);
    static native byte[] getValue(long call, int i);
    static native int getScale(long call, int i);
    static native int getError(long call);
    static native String getErrorMessage(long call);
    static native void setThread(long call, Thread t);
    static native void setIteration(long call, int state);
    static native boolean isDone(long call);
    static native void freeCall(long call);
    static native long langHandle();

    /** One declared type: its code, name, maximum length, interval qualifier, OUT and distinct flags. */
    static class Ty
    {
        int code, max, qual;
        boolean out, distinct;
        String name;
    }

    public static void main(String[] args) throws Exception
    {
        String log = "jvp.log", props = null, file = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-dir")) dir = args[++i];
            else if (a.equals("-db")) db = args[++i];
            else if (a.equals("-user")) user = args[++i];
            else if (a.equals("-locale")) locale = args[++i];
            else if (a.equals("-log")) log = args[++i];
            else if (a.equals("-props")) props = args[++i];
            else file = a;
        }
        String home = System.getProperty("jvp.home");
        if (home == null)
            home = new File(DBServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        if (!home.endsWith("/"))
            home += "/";
        System.load(home + "libjvpnatives.so");
        out.println("hello returned " + JVPStartUpImpl.hello("dbserver"));
        dir = new File(dir).getAbsolutePath();
        new File(dir).mkdirs();
        IfxDriver.setSession(dir, db, user);
        int r = UDRDBAContextImpl.init(home, "libjvpnatives.so", new File(log).getAbsolutePath(),
                                       props == null ? null : new File(props).getAbsolutePath(), 0, 1, 1, langHandle());
        out.println("init returned " + r);
        if (r != 199)
            System.exit(1);
        tcb = session(0, db, user, locale);
        try {
            String c = locale.substring(locale.indexOf('.') + 1).toLowerCase();
            cs = Charset.forName(c.startsWith("8859-") ? "ISO-" + c : c);
        } catch (Exception e) {
        }
        builtins();
        Reader in = new InputStreamReader(file == null ? System.in : new FileInputStream(file), StandardCharsets.UTF_8);
        PushbackReader rd = new PushbackReader(new BufferedReader(in));
        for (String s; (s = next(rd)) != null; )
            if (!s.isBlank())
                run(s.trim());
        endSession();
        UDRDBAContextImpl.terminate();
        Thread[] t = { UDRDBAContextImpl.idleThread, UDRDBAContextImpl.yieldThread, UDRDBAContextImpl.mtAlarmThread };
        for (int i = 0; i < t.length; i++)
            if (t[i] != null)
                t[i].join(10000);
        out.flush();
        System.exit(0);
    }

    /** The next statement up to an unquoted ';', without its -- comments; null at the end. */
    static String next(PushbackReader r) throws IOException
    {
        StringBuilder b = new StringBuilder();
        int c, q = 0;
        while ((c = r.read()) >= 0) {
            if (q != 0) {
                if (c == q) q = 0;
            } else if (c == '\'' || c == '"') {
                q = c;
            } else if (c == ';') {
                return b.toString();
            } else if (c == '-') {
                int d = r.read();
                if (d == '-') {
                    while ((c = r.read()) >= 0 && c != '\n')
                        ;
                    b.append('\n');
                    continue;
                }
                if (d >= 0) r.unread(d);
            }
            b.append((char)c);
        }
        return b.toString().isBlank() ? null : b.toString();
    }

    static void run(String s)
    {
        Matcher m = Pattern.compile("(?is)execute\\s+(function|procedure)\\s+([\\w.'\"]+)\\s*(?:\\((.*)\\))?").matcher(s);
        Matcher n = Pattern.compile("(?is)rename\\s+database\\s+(\\w+)\\s+to\\s+(\\w+)").matcher(s);
        Matcher d = Pattern.compile("(?is)database\\s+(\\w+)").matcher(s);
        try {
            if (m.matches())
                execute(m.group(2).replaceAll("['\"]", "").toLowerCase(), m.group(3) == null ? "" : m.group(3));
            else if (n.matches())
                rename(n.group(1), n.group(2));
            else if (d.matches())
                database(d.group(1));
            else
                sql(s);
        } catch (Exception e) {
            out.println("error " + (e instanceof SQLException ? ((SQLException)e).getErrorCode() : -1) + ": " + e.getMessage());
        }
    }

    static Connection conn() throws SQLException
    {
        if (conn == null)
            conn = DriverManager.getConnection("jdbc:informix-direct::");
        return conn;
    }

    static void sql(String s) throws SQLException
    {
        Statement st = conn().createStatement();
        try {
            if (st.execute(s)) {
                ResultSet rs = st.getResultSet();
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringBuilder b = new StringBuilder();
                    for (int i = 1; i <= n; i++) {
                        String v = rs.getString(i);
                        b.append(i > 1 ? "|" : "").append(v == null ? "NULL" : v);
                    }
                    out.println(b);
                }
                rs.close();
            }
        } finally {
            st.close();
        }
    }

    /** Registers the built-in routines that the session database lacks. */
    static void builtins() throws SQLException
    {
        Vector have = new Vector();
        ResultSet rs = conn().createStatement().executeQuery("select procname from informix.sysprocedures");
        while (rs.next())
            have.add(rs.getString(1).toLowerCase());
        rs.close();
        for (int i = 0; i < BUILTINS.length; i++)
            if (!have.contains(BUILTINS[i][0]))
                sql("create " + BUILTINS[i][1] + " external name 'informix.jvp.dbapplet.impl." + BUILTINS[i][2] + "' language java");
    }

    /** Splits s at the commas outside quotes and brackets. */
    static Vector split(String s)
    {
        Vector v = new Vector();
        int depth = 0, q = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (q != 0) { if (c == q) q = 0; }
            else if (c == '\'' || c == '"') q = c;
            else if (c == '(' || c == '{' || c == '[') depth++;
            else if (c == ')' || c == '}' || c == ']') depth--;
            else if (c == ',' && depth == 0) { v.add(s.substring(start, i).trim()); start = i + 1; }
        }
        if (!s.isBlank())
            v.add(s.substring(start).trim());
        return v;
    }

    static void execute(String name, String argText) throws Exception
    {
        invoke(name, split(argText), null);
    }

    /** Runs routine name on the literals and prints its results; or, for a cast, on one value arg in the value format and returns its return value. */
    static byte[] invoke(String name, Vector lits, byte[] arg) throws Exception
    {
        PreparedStatement ps = conn().prepareStatement(
            "select isproc, paramtypes, rettype, externalname, isiterator from informix.sysprocedures where procname = ?");
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        Ty[] params = null;
        String rettype = null, ext = null;
        boolean iter = false;
        while (params == null && rs.next()) {
            String pt = rs.getString(2);
            Vector v = split(pt == null ? "" : pt);
            Ty[] p = new Ty[v.size()];
            int ins = 0;
            for (int i = 0; i < p.length; i++)
                if (!(p[i] = type((String)v.get(i))).out)
                    ins++;
            if (lits.size() == p.length || lits.size() == ins) {
                params = p;
                rettype = rs.getBoolean(1) ? null : rs.getString(3);
                ext = rs.getString(4).trim();
                iter = rs.getBoolean(5);
            }
        }
        rs.close();
        ps.close();
        if (params == null)
            throw new SQLException("Routine (" + name + ") can not be resolved.", "IX000", -674);

        int paren = ext.indexOf('(') < 0 ? ext.length() : ext.indexOf('(');
        int dot = ext.lastIndexOf('.', paren);
        long c = newCall(tcb, ext.substring(0, dot), ext.substring(dot + 1), name, params.length);
        try {
            int k = 0;
            for (int i = 0; i < params.length; i++) {
                Ty t = params[i];
                setSlot(c, i, t.code, t.name, t.out, t.max, t.distinct, t.qual);
                if (t.out && lits.size() < params.length)
                    continue;
                String lit = (String)lits.get(k++);
                int[] scale = new int[1];
                if (!t.out)
                    setValue(c, i, arg != null ? arg : value(t, lit, scale), scale[0]);
            }
            Ty rt = rettype == null ? null : type(rettype);
            if (rt != null)
                setSlot(c, -1, rt.code, rt.name, false, rt.max, rt.distinct, rt.qual);
            return call(c, params, rt, iter, arg != null);
        } finally {
            freeCall(c);
        }
    }

    /** The call sequence: open, execute (an iterator: states 0, 1 until done, 2), close; then the results
        are printed (a cast, quiet: its return value is returned, its error thrown). */
    static byte[] call(long c, Ty[] params, Ty rt, boolean iter, boolean quiet) throws Exception
    {
        if (thread != null)
            setThread(c, thread);
        long n = signals(tcb);
        int r = UDRDBAContextImpl.openContext(c, thread);
        if (r != 199)
            throw new SQLException("open context failed", "IX000", r);
        if (!await(n))
            return null;
        if (thread == null)
            thread = UDRLMInfo.getDBAThread(c);
        Vector res = new Vector();
        if (!iter) {
            if (exec(c, 0, res)) {
                if (rt != null)
                    res.add(new Object[] { rt, getValue(c, -1), getScale(c, -1) });
                for (int i = 0; i < params.length; i++)
                    if (params[i].out)
                        res.add(new Object[] { params[i], getValue(c, i), getScale(c, i) });
            }
        } else if (exec(c, 0, res)) {
            while (exec(c, 1, res) && !isDone(c))
                res.add(new Object[] { rt, getValue(c, -1), getScale(c, -1) });
            exec(c, 2, res);
        }
        n = signals(tcb);
        UDRDBAContextImpl.closeContext_phase1(c);
        await(n);
        UDRDBAContextImpl.closeContext_phase2(c);
        for (int i = 0; i < res.size(); i++) {
            Object o = res.get(i);
            if (quiet && o instanceof SQLException)
                throw (SQLException)o;
            Object[] v = o instanceof Object[] ? (Object[])o : null;
            if (quiet)
                return (byte[])v[1];
            out.println(v == null ? "error " + ((SQLException)o).getErrorCode() + ": " + ((SQLException)o).getMessage()
                        : show((Ty)v[0], (byte[])v[1], (Integer)v[2]));
        }
        return null;
    }

    /** One execute; its error goes to res. */
    static boolean exec(long c, int state, Vector res)
    {
        setIteration(c, state);
        long n = signals(tcb);
        int r = UDRDBAContextImpl.execute(c);
        if (r != 199) {
            res.add(new SQLException("execute failed", "IX000", r));
            return false;
        }
        if (!await(n))
            return false;
        if (getError(c) != 0 || !getErrorMessage(c).isEmpty()) {
            res.add(new SQLException(getErrorMessage(c), "IX000", getError(c)));
            return false;
        }
        return true;
    }

    static boolean await(long n)
    {
        if (waitSignal(tcb, n, WAIT) >= 0)
            return true;
        out.println("error -1: no reply from the JVP");
        return false;
    }

    /** The type of a declared type text such as "out decimal(10,2)" or "interval day to second". */
    static Ty type(String text) throws SQLException
    {
        Ty t = new Ty();
        String s = text.trim().toLowerCase();
        if (s.startsWith("out ")) {
            t.out = true;
            s = s.substring(4).trim();
        }
        t.name = s;
        Matcher m = Pattern.compile("([a-z_0-9]+)\\s*(?:\\(\\s*(\\d+)[^)]*\\))?(.*)").matcher(s);
        m.matches();
        String w = m.group(1);
        int n = m.group(2) == null ? -1 : Integer.parseInt(m.group(2));
        if (s.startsWith("character varying"))
            w = "varchar";
        if (s.startsWith("double precision"))
            w = "double";
        t.code = -1;
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i].equals(w))
                t.code = CODES[i];
        switch (t.code) {
        case 0: case 15: t.max = n > 0 ? n : 1; break;
        case 13: case 16: t.max = n > 0 ? n : 255; break;
        case 43: t.max = n > 0 ? n : 2048; break;
        case 1: t.max = 2; break;
        case 2: case 4: case 7: t.max = 4; break;
        case 3: t.max = 8; break;
        case 17: t.max = 10; break;
        case 45: t.max = 1; break;
        case 5: case 8: t.max = 32; break;
        case 10: case 14: t.max = 64; t.qual = qualifier(s, t.code == 14); break;
        case 101: case 102: t.max = 72; break;
        case -1: xtdtype(t, s); break;
        default: t.max = 32767; break;
        }
        return t;
    }

    /** An opaque, distinct or named row type from informix.sysxtdtypes. */
    static void xtdtype(Ty t, String s) throws SQLException
    {
        PreparedStatement ps = conn().prepareStatement("select mode, length, maxlen, source from informix.sysxtdtypes where name = ?");
        ps.setString(1, s);
        ResultSet rs = ps.executeQuery();
        try {
            if (!rs.next())
                throw new SQLException("Type (" + s + ") not found.", "IX000", -9628);
            String mode = rs.getString(1).trim().toUpperCase();
            int len = rs.getInt(2), max = rs.getInt(3);
            if (mode.equals("D")) {
                Ty src = type(rs.getString(4));
                t.code = src.code; t.max = src.max; t.qual = src.qual;
                t.distinct = true;
            } else if (mode.equals("R")) {
                t.code = IfxTypes.IFXROW; t.max = 32767;
            } else {
                t.code = len > 0 ? 41 : 40;
                t.max = len > 0 ? len : max > 0 ? max : 2048;
            }
        } finally {
            rs.close();
            ps.close();
        }
    }

    /** The qualifier (digits << 8 | start << 4 | end) of "datetime year to second" or "interval day(3) to minute". */
    static int qualifier(String s, boolean interval)
    {
        Matcher m = Pattern.compile("(year|month|day|hour|minute|second|fraction)\\s*(?:\\((\\d+)\\))?").matcher(s);
        int start = -1, end = 0, len = 0;
        while (m.find()) {
            int f = java.util.Arrays.asList(FIELDS).indexOf(m.group(1));
            int code = f == 6 ? 10 + (m.group(2) == null ? 3 : Integer.parseInt(m.group(2))) : 2 * f;
            int digits = f == 6 ? code - 10 : m.group(2) != null && start < 0 && interval ? Integer.parseInt(m.group(2)) : f == 0 && start < 0 ? 4 : 2;
            if (start < 0)
                start = code;
            end = code;
            len += digits;
        }
        if (start < 0)
            return interval ? (8 << 8) | (4 << 4) | 10 : (14 << 8) | 10;
        return (len << 8) | (start << 4) | end;
    }

    static ByteBuffer buf(int n)
    {
        return ByteBuffer.allocate(n).order(ByteOrder.nativeOrder());
    }

    /** A literal in the value format of its type, or null for NULL; sets scale[0] for a decimal. */
    static byte[] value(Ty t, String lit, int[] scale) throws Exception
    {
        if (lit.equalsIgnoreCase("null"))
            return null;
        String cast = (t.code == 40 || t.code == 41) && lit.startsWith("'") ? cast("lvarchar", t.name, "I") : null;
        if (cast != null)
            return invoke(cast, new Vector(java.util.Collections.singleton(lit)), value(type("lvarchar"), lit, scale));
        Matcher m = Pattern.compile("(?is)(?:datetime|interval)\\s*\\((.*)\\).*").matcher(lit);
        if (m.matches())
            lit = m.group(1).trim();
        else if (lit.length() > 1 && (lit.charAt(0) == '\'' || lit.charAt(0) == '"')) {
            char q = lit.charAt(0);
            lit = lit.substring(1, lit.length() - 1).replace("" + q + q, "" + q);
        }
        try {
            switch (t.code) {
            case 1: return buf(2).putShort(Short.parseShort(lit.trim())).array();
            case 2: return buf(4).putInt(Integer.parseInt(lit.trim())).array();
            case 3: return buf(8).putDouble(Double.parseDouble(lit)).array();
            case 4: return buf(4).putFloat(Float.parseFloat(lit)).array();
            case 45: {
                String b = lit.trim().toLowerCase();
                if (!b.matches("t|f|true|false|1|0"))
                    throw new NumberFormatException(lit);
                return new byte[] { (byte)(b.startsWith("t") || b.equals("1") ? 1 : 0) };
            }
            case 5: case 8: {
                BigDecimal d = new BigDecimal(lit.replaceAll("[$,\\s]", ""));
                scale[0] = d.scale();
                return d.unscaledValue().toString().getBytes(StandardCharsets.US_ASCII);
            }
            case 17: {
                long v = Long.parseLong(lit.trim());
                return ByteBuffer.allocate(10).putShort((short)(v < 0 ? -1 : 1)).putLong(v).array();
            }
            case 7: {
                LocalDate d;
                String[] p = lit.trim().split("[/.]");
                if (p.length == 3)
                    d = LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[0]), Integer.parseInt(p[1]));
                else
                    d = LocalDate.parse(lit.trim());
                return ByteBuffer.allocate(4).putInt((int)(d.toEpochDay() - DAY0.toEpochDay())).array();
            }
            case 11: case 40: case 41: case 44: case 47: case 101: case 102:
                if (!lit.trim().matches("([0-9a-fA-F]{2})*"))
                    throw new NumberFormatException(lit);
                return hex(lit.trim());
            default:
                return lit.getBytes(cs);
            }
        } catch (RuntimeException e) {
            if (t.code == 7)
                throw new SQLException("Cannot convert '" + lit + "' to date.", "22008", -1218);
            throw new SQLException("Cannot convert '" + lit + "' to " + t.name + ".", "22018", -1213);
        }
    }

    /** The routine of the cast (class I implicit, E explicit) from one type to another; null when there is none. */
    static String cast(String from, String to, String cls) throws SQLException
    {
        PreparedStatement ps = conn().prepareStatement("select routine from informix.syscasts where argtype = ? and rettype = ? and class = ?");
        ps.setString(1, from);
        ps.setString(2, to);
        ps.setString(3, cls);
        ResultSet rs = ps.executeQuery();
        String r = rs.next() ? rs.getString(1) : null;
        rs.close();
        ps.close();
        return r;
    }

    static byte[] hex(String s)
    {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** A value of the value format as text. */
    static String show(Ty t, byte[] v, int scale) throws Exception
    {
        if (v == null)
            return "NULL";
        String cast = t.code == 40 || t.code == 41 ? cast(t.name, "lvarchar", "E") : null;
        if (cast != null)
            return show(type("lvarchar"), invoke(cast, new Vector(java.util.Collections.singleton("")), v), 0);
        ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.nativeOrder());
        switch (t.code) {
        case 1: return "" + b.getShort();
        case 2: return "" + b.getInt();
        case 3: return "" + b.getDouble();
        case 4: return "" + b.getFloat();
        case 45: return v[0] != 0 ? "t" : "f";
        case 5: case 8: return new BigDecimal(new BigInteger(new String(v, StandardCharsets.US_ASCII)), scale).toPlainString();
        case 17: {
            ByteBuffer be = ByteBuffer.wrap(v);
            return be.getShort() == 0 ? "NULL" : "" + be.getLong();
        }
        case 7: {
            int d = ByteBuffer.wrap(v).getInt();
            if (d == Integer.MIN_VALUE)
                return "NULL";
            LocalDate l = DAY0.plusDays(d);
            return String.format("%02d/%02d/%04d", l.getMonthValue(), l.getDayOfMonth(), l.getYear());
        }
        case 11: case 40: case 41: case 44: case 47: case 101: case 102: {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < v.length; i++)
                s.append(String.format("%02x", v[i] & 0xff));
            return s.toString();
        }
        default:
            return new String(v, cs);
        }
    }

    /** Ends the session: stmtClose hands its DBA thread back. */
    static void endSession()
    {
        if (thread != null) {
            long n = signals(tcb);
            UDRDBAContextImpl.stmtClose(thread);
            await(n);
            thread = null;
        }
    }

    /** A new session on database to; its first routine call opens a DBA thread again. */
    static void database(String to) throws Exception
    {
        endSession();
        if (conn != null)
            conn.close();
        conn = null;
        db = to;
        IfxDriver.setSession(dir, db, user);
        session(tcb, db, user, locale);
        builtins();
    }

    /** Renames the session database's files, moves the session to it and lets the JVP move its jars. */
    static void rename(String from, String to) throws Exception
    {
        if (!from.equalsIgnoreCase(db))
            throw new SQLException("Database not found or no system permission.", "IX000", -329);
        sql("shutdown");
        conn = null;
        File[] files = new File(dir).listFiles();
        for (int i = 0; i < files.length; i++)
            if (files[i].getName().startsWith(db + "."))
                files[i].renameTo(new File(dir, to + files[i].getName().substring(db.length())));
        db = to;
        IfxDriver.setSession(dir, db, user);
        session(tcb, db, user, locale);
        java.lang.reflect.Method m = Class.forName("informix.jvp.dbapplet.impl.JarHandler").getMethod("renameInstalledJars");
        m.setAccessible(true);
        try {
            m.invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (!(t instanceof SQLException) || ((SQLException)t).getErrorCode() != -206)    // -206: no jar was ever installed
                throw (Exception)t;
        }
    }
}
