// Part of the JDBC driver stand-in: the SQLInput a UDT's SQLData.readSQL reads from. It reads either the
// UDT's bytes or a list of values already taken apart (the fields of a ROW, a distinct type's value, the
// values of a UDT's text form). The bytes are the stand-in's own format, big-endian: boolean 1 byte,
// byte 1, short 2, int 4, long 8, float 4, double 8; any other value a 4-byte length (-1: NULL) and then
// its bytes: raw for byte arrays and large-object locators, else its text in UTF-8 (a DATE as
// yyyy-mm-dd, a DATETIME as yyyy-mm-dd hh:mm:ss[.f], a DECIMAL as its digits).
package com.informix.jdbc;

import informix.jvp.dbapplet.DBAMonitor;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLInput;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IfmxSQLInStream implements SQLInput
{
    private DataInputStream in;
    private Iterator values;
    private boolean wasNull;

    /** The len bytes of the UDT value at handle, a value in the server's memory. */
    static native byte[] readUDT(long handle, int len);

    /** Sets the bytes of the UDT value at handle (the caller records the length). */
    static native void writeUDT(long handle, byte[] data);

    public IfmxSQLInStream(DBAMonitor mon, long conn, long handle, int len)
    {
        this(readUDT(handle, len));
    }

    /** source: the bytes of a UDT value, or a List of values. */
    IfmxSQLInStream(Object source)
    {
        if (source instanceof byte[])
            in = new DataInputStream(new ByteArrayInputStream((byte[]) source));
        else
            values = ((List) source).iterator();
    }

    /** The next value; kind says how it is written in bytes: Z B S I J F D as in JNI, b raw bytes, T text. */
    private Object next(char kind) throws SQLException
    {
        Object v;
        try {
            if (values != null) {
                if (!values.hasNext())
                    throw new SQLException("No more attributes to read.", "IX000", -9450);
                v = values.next();
            }
            else switch (kind) {
            case 'Z': v = in.readBoolean(); break;
            case 'B': v = in.readByte(); break;
            case 'S': v = in.readShort(); break;
            case 'I': v = in.readInt(); break;
            case 'J': v = in.readLong(); break;
            case 'F': v = in.readFloat(); break;
            case 'D': v = in.readDouble(); break;
            default:
                int n = in.readInt();
                byte[] b = n < 0 ? null : in.readNBytes(n);
                v = b == null || kind == 'b' ? b : new String(b, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read the UDT value: " + e, "IX000", -9450, e);
        }
        wasNull = v == null;
        return v;
    }

    private Number number(char kind) throws SQLException
    {
        Object v = next(kind);
        if (v == null)
            return 0;
        if (v instanceof Boolean)
            return (Boolean) v ? 1 : 0;
        return v instanceof Number ? (Number) v : new BigDecimal(v.toString().trim());
    }

    private String text() throws SQLException
    {
        Object v = next('T');
        return v == null ? null : v.toString();
    }

    public boolean wasNull()
    {
        return wasNull;
    }

    public String readString() throws SQLException
    {
        return text();
    }

    public String readNString() throws SQLException
    {
        return text();
    }

    public boolean readBoolean() throws SQLException
    {
        Object v = next('Z');
        if (v == null || v instanceof Boolean)
            return v != null && (Boolean) v;
        return v instanceof Number ? ((Number) v).intValue() != 0 : v.toString().trim().matches("(?i)t|true|1");
    }

    public byte readByte() throws SQLException
    {
        return number('B').byteValue();
    }

    public short readShort() throws SQLException
    {
        return number('S').shortValue();
    }

    public int readInt() throws SQLException
    {
        return number('I').intValue();
    }

    public long readLong() throws SQLException
    {
        return number('J').longValue();
    }

    public float readFloat() throws SQLException
    {
        return number('F').floatValue();
    }

    public double readDouble() throws SQLException
    {
        return number('D').doubleValue();
    }

    public BigDecimal readBigDecimal() throws SQLException
    {
        Object v = next('T');
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public byte[] readBytes() throws SQLException
    {
        Object v = next('b');
        return v == null || v instanceof byte[] ? (byte[]) v : v.toString().getBytes();
    }

    public Date readDate() throws SQLException
    {
        String s = text();
        return s == null ? null : Date.valueOf(s.trim().split(" ")[0]);
    }

    public Time readTime() throws SQLException
    {
        String s = text();
        return s == null ? null : Time.valueOf(s.trim().replaceFirst(".* ", "").replaceFirst("\\..*", ""));
    }

    public Timestamp readTimestamp() throws SQLException
    {
        String s = text();
        return s == null ? null : Timestamp.valueOf(s.trim());
    }

    public Reader readCharacterStream() throws SQLException
    {
        String s = text();
        return s == null ? null : new StringReader(s);
    }

    public InputStream readAsciiStream() throws SQLException
    {
        String s = text();
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    public InputStream readBinaryStream() throws SQLException
    {
        byte[] b = readBytes();
        return b == null ? null : new ByteArrayInputStream(b);
    }

    /** In bytes, an object is read as its text. */
    public Object readObject() throws SQLException
    {
        return next('T');
    }

    /** A locator, 8 bytes naming the object's row. */
    public Blob readBlob() throws SQLException
    {
        Object v = next('b');
        return v == null || v instanceof Blob ? (Blob) v : new IfxBblob(new IfxLoc((byte[]) v, null).locator);
    }

    public Clob readClob() throws SQLException
    {
        Object v = next('b');
        return v == null || v instanceof Clob ? (Clob) v : new IfxCblob(new IfxLoc((byte[]) v, null).locator);
    }

    public Array readArray() throws SQLException
    {
        Object v = next('T');
        if (v instanceof String)
            v = IfxObject.parse((String) v, new int[1], (char) 0).get(0);
        return v == null || v instanceof Array ? (Array) v : new IfxArray(null, ((Collection) v).toArray());
    }

    public Ref readRef() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public URL readURL() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public NClob readNClob() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public SQLXML readSQLXML() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public RowId readRowId() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
