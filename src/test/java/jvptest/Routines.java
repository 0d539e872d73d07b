/*
 * Static methods called as SQL routines, each taking and returning the Java forms of SQL values.
 * Methods with boxed or object parameters turn a null argument into a null result; primitive
 * parameters cannot receive null. Routines that need their call context fetch the current UDREnv
 * from UDRManager on each call. They use it for their SQL name and types, for the log and trace,
 * for a counter kept across the calls of one set iteration, and for a JDBC connection. OUT
 * parameters arrive as one-element arrays that the method fills.
 */
package jvptest;

import com.informix.udr.UDREnv;
import com.informix.udr.UDRManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Java UDRs that the tests register through the server stand-in.
 */
public class Routines
{
    public static String concat(String a, String b)
    {
        return (a == null || b == null) ? null : a + b;
    }

    public static Character firstChar(Character c)
    {
        return c;
    }

    public static short addShort(short a, short b)
    {
        // a + b is an int, so the cast wraps on overflow: 32767 + 1 gives -32768.
        return (short)(a + b);
    }

    public static Integer addInt(Integer a, Integer b)
    {
        return (a == null || b == null) ? null : Integer.valueOf(a + b);
    }

    public static int addInt(int a, int b)
    {
        return a + b;
    }

    public static long addLong(long a, long b)
    {
        return a + b;
    }

    public static Long negLong(Long a)
    {
        // Negating Long.MIN_VALUE overflows back to Long.MIN_VALUE.
        return a == null ? null : Long.valueOf(-a);
    }

    public static double mulDouble(double a, double b)
    {
        return a * b;
    }

    public static Float halfFloat(Float a)
    {
        return a == null ? null : Float.valueOf(a / 2);
    }

    public static BigDecimal addDecimal(BigDecimal a, BigDecimal b)
    {
        return (a == null || b == null) ? null : a.add(b);
    }

    public static Date nextDay(Date d)
    {
        // Going through LocalDate makes the last day of a month or year roll over correctly.
        return d == null ? null : Date.valueOf(d.toLocalDate().plusDays(1));
    }

    public static Timestamp addHour(Timestamp t)
    {
        // 3600000 ms is one hour; rebuilding from getTime keeps whole milliseconds only, so any
        // finer nanoseconds are dropped.
        return t == null ? null : new Timestamp(t.getTime() + 3600000L);
    }

    public static String echoInterval(String i)
    {
        return i;
    }

    public static Boolean not(Boolean b)
    {
        return b == null ? null : Boolean.valueOf(!b);
    }

    /**
     * OUT parameters: the half and the text of a.
     */
    public static int split(int a, int[] half, String[] text)
    {
        // Division truncates toward zero: a = 7 gives half 3, text "n7" and returns 1; a = -7
        // gives half -3, text "n-7" and returns -1. Each array needs at least one element.
        half[0] = a / 2;
        text[0] = "n" + a;
        return a % 2;
    }

    /**
     * The routine's own SQL name and types, from its UDREnv.
     */
    public static String describe(int a, String b) throws SQLException
    {
        UDREnv env = UDRManager.getUDREnv();
        env.getLog().log("describe called with " + a);
        env.getTraceable().tracePrint("jvptest", 1, "describe traced " + b);
        // Builds "name(type,type,...) returnType" from the env of this call.
        return env.getName() + "(" + String.join(",", env.getParamTypeName()) + ") " + env.getReturnTypeName();
    }

    /**
     * An iterator over 1..n, its position kept as the UDR state.
     */
    public static Integer countTo(int n) throws SQLException
    {
        UDREnv env = UDRManager.getUDREnv();
        // For n = 2, state 0 stores {0} and returns null. State 1 then returns 1, then 2, then
        // finds pos equal to n and marks the set done. Any other state also ends it, and n = 0
        // ends at the first state-1 call.
        switch (env.getSetIterationState()) {
        case 0:
            env.setUDRState(new int[] { 0 });
            return null;
        case 1:
            int[] pos = (int[])env.getUDRState();
            if (pos[0] == n) {
                env.setSetIterationIsDone(true);
                return null;
            }
            return Integer.valueOf(++pos[0]);
        default:
            env.setSetIterationIsDone(true);
            return null;
        }
    }

    /**
     * A query through the routine's own connection.
     */
    public static int countRows(String table) throws SQLException
    {
        Connection conn = UDRManager.getUDREnv().getJdbcConn();
        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("select count(*) from " + table);
        // count(*) always yields exactly one row, so the result of next() is not checked.
        rs.next();
        int n = rs.getInt(1);
        rs.close();
        st.close();
        return n;
    }

    public static String threadUID(int a)
    {
        // Throws ClassCastException unless the calling thread is a DBAThread.
        return "T#" + ((informix.jvp.dbapplet.DBAThread)Thread.currentThread()).getThreadUID();
    }

    public static int fail(int a) throws SQLException
    {
        // No input returns normally. A negative a throws a SQLException with SQLSTATE U0001 and
        // code -746; zero or more throws an unchecked IllegalStateException.
        if (a < 0)
            throw new SQLException("negative " + a, "U0001", -746);
        throw new IllegalStateException("no " + a);
    }

    public int notStatic(int a)
    {
        return a;
    }
}
