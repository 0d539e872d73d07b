// Part of the JDBC driver stand-in: the SQLOutput a UDT's SQLData.writeSQL writes to. It keeps the values
// written, and their bytes in the format IfmxSQLInStream describes; when it has a UDT value's handle it
// sets that value's bytes after each write.
package com.informix.jdbc;

import informix.jvp.dbapplet.DBAMonitor;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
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
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLOutput;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

public class IfmxSQLOutStream implements SQLOutput
{
    private final long handle;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    final Vector values = new Vector();

    /** handle: the UDT value to write, 0 for none. */
    public IfmxSQLOutStream(DBAMonitor mon, long conn, long handle)
    {
        this.handle = handle;
    }

    /** The number of bytes written. */
    public int length()
    {
        return bytes.size();
    }

    /** Writes a value; kind as in IfmxSQLInStream. */
    void put(char kind, Object v) throws SQLException
    {
        values.add(v);
        try {
            switch (kind) {
            case 'Z': out.writeBoolean((Boolean) v); break;
            case 'B': out.writeByte((Byte) v); break;
            case 'S': out.writeShort((Short) v); break;
            case 'I': out.writeInt((Integer) v); break;
            case 'J': out.writeLong((Long) v); break;
            case 'F': out.writeFloat((Float) v); break;
            case 'D': out.writeDouble((Double) v); break;
            default:
                String t = v instanceof SQLData || v instanceof Struct || v instanceof Array ? IfxObject.literal(v) : String.valueOf(v);
                byte[] b = v == null ? null : kind == 'b' ? (byte[]) v : t.getBytes(StandardCharsets.UTF_8);
                out.writeInt(b == null ? -1 : b.length);
                if (b != null)
                    out.write(b);
            }
        } catch (IOException e) {
            throw new SQLException("Cannot write the UDT value: " + e, "IX000", -9450, e);
        }
        if (handle != 0)
            IfmxSQLInStream.writeUDT(handle, bytes.toByteArray());
    }

    private static byte[] all(InputStream in) throws SQLException
    {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public void writeString(String x) throws SQLException
    {
        put('T', x);
    }

    public void writeNString(String x) throws SQLException
    {
        put('T', x);
    }

    public void writeBoolean(boolean x) throws SQLException
    {
        put('Z', x);
    }

    public void writeByte(byte x) throws SQLException
    {
        put('B', x);
    }

    public void writeShort(short x) throws SQLException
    {
        put('S', x);
    }

    public void writeInt(int x) throws SQLException
    {
        put('I', x);
    }

    public void writeLong(long x) throws SQLException
    {
        put('J', x);
    }

    public void writeFloat(float x) throws SQLException
    {
        put('F', x);
    }

    public void writeDouble(double x) throws SQLException
    {
        put('D', x);
    }

    public void writeBigDecimal(BigDecimal x) throws SQLException
    {
        put('T', x);
    }

    public void writeBytes(byte[] x) throws SQLException
    {
        put('b', x);
    }

    public void writeDate(Date x) throws SQLException
    {
        put('T', x);
    }

    public void writeTime(Time x) throws SQLException
    {
        put('T', x);
    }

    public void writeTimestamp(Timestamp x) throws SQLException
    {
        put('T', x);
    }

    public void writeCharacterStream(Reader x) throws SQLException
    {
        try {
            StringBuilder b = new StringBuilder();
            for (int c; (c = x.read()) >= 0; )
                b.append((char) c);
            put('T', b.toString());
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    public void writeAsciiStream(InputStream x) throws SQLException
    {
        put('T', new String(all(x), StandardCharsets.US_ASCII));
    }

    public void writeBinaryStream(InputStream x) throws SQLException
    {
        put('b', all(x));
    }

    /** In bytes, an object is written as its text (a ROW or collection as its literal). */
    public void writeObject(SQLData x) throws SQLException
    {
        put('T', x);
    }

    public void writeStruct(Struct x) throws SQLException
    {
        put('T', x);
    }

    public void writeArray(Array x) throws SQLException
    {
        put('T', x);
    }

    /** Only the driver's own large objects: their locators are written. */
    public void writeBlob(Blob x) throws SQLException
    {
        put('b', x == null ? null : new IfxLoc(((IfxBblob) x).getLocator()).getRawLocator());
    }

    public void writeClob(Clob x) throws SQLException
    {
        put('b', x == null ? null : new IfxLoc(((IfxCblob) x).getLocator()).getRawLocator());
    }

    public void writeRef(Ref x) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public void writeURL(URL x) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public void writeNClob(NClob x) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public void writeSQLXML(SQLXML x) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public void writeRowId(RowId x) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
