/*
 * Static UDRs over user-defined types, ROW and collection values and smart large objects, seen
 * through their JDBC interfaces. Most turn a null argument into a null result. Those that build a
 * value create a new object and leave their argument alone, except appendClob, which writes into
 * the CLOB it receives.
 */
package jvptest.udt;

import com.informix.jdbc.IfxBblob;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Collection;

/**
 * Java UDRs over user-defined, ROW, collection and large-object values.
 */
public class Udrs
{
    public static Point move(Point p, int d)
    {
        if (p == null)
            return null;
        // A new Point, so p is unchanged; the new point's type stays null.
        Point q = new Point();
        q.x = p.x + d;
        q.y = p.y + d;
        return q;
    }

    /**
     * OUT parameters: a list of n ones first, then a copy of p.
     */
    public static int outs(Collection[] list, int n, Point p, Point[] copy)
    {
        list[0] = new java.util.ArrayList();
        // Adds n ones; n of 0 or less leaves the list empty. The copy is a new Point, or null when
        // p is null.
        for (int i = n; i > 0; i--)
            list[0].add(1);
        copy[0] = move(p, 0);
        return n;
    }

    public static String show(SQLData o)
    {
        // Casts to Point, so any other SQLData class throws ClassCastException; NoCtor(5) shows as
        // "NoCtor:5,0".
        return o == null ? null : o.getClass().getSimpleName() + ":" + ((Point) o).x + "," + ((Point) o).y;
    }

    public static Dollars twice(Dollars d)
    {
        if (d == null || d.amount == null)
            return null;
        Dollars r = new Dollars();
        // BigDecimal addition keeps the scale: 1.25 gives 2.50.
        r.amount = d.amount.add(d.amount);
        return r;
    }

    public static String describe(Object o) throws SQLException
    {
        if (o == null)
            return null;
        String s = o.getClass().getSimpleName() + ":";
        // Array and Struct are checked before Point, and anything else falls back to toString; for
        // example, an Integer 7 gives "Integer:7".
        if (o instanceof Array)
            return s + Arrays.asList((Object[]) ((Array) o).getArray());
        if (o instanceof Struct)
            return s + Arrays.asList(((Struct) o).getAttributes());
        if (o instanceof Point)
            return s + ((Point) o).x + "," + ((Point) o).y;
        return s + o;
    }

    public static String describe(Object a, Object b) throws SQLException
    {
        // A null argument shows as "null" in its half, e.g. "null Point:1,2".
        return describe(a) + " " + describe(b);
    }

    public static Collection same(Collection c)
    {
        return c;
    }

    public static Struct sameRow(Struct s)
    {
        return s;
    }

    public static String blobText(Blob b) throws SQLException
    {
        // Reads from position 1 through the full length and decodes with the platform's default
        // charset.
        return b == null ? null : new String(b.getBytes(1, (int) b.length()));
    }

    public static String blobText(IfxBblob b) throws SQLException
    {
        return blobText((Blob) b);
    }

    public static Blob sameBlob(Blob b)
    {
        return b;
    }

    public static Clob appendClob(Clob c, String s) throws SQLException
    {
        // Position length + 1 appends right after the last character. The same Clob is returned,
        // so the caller sees the change.
        if (c != null)
            c.setString(c.length() + 1, s);
        return c;
    }

    public static String clobText(Clob c) throws SQLException
    {
        return c == null ? null : c.getSubString(1, (int) c.length());
    }
}
