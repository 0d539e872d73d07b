// Part of the JDBC driver stand-in: a binary smart large object (BLOB). Reads and writes go straight to
// its row in informix.smartblobs. Positions count from 1.
package com.informix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

public class IfxBblob implements Blob
{
    private final IfxLocator locator;

    public IfxBblob(IfxLocator locator)
    {
        this.locator = locator;
    }

    public IfxLocator getLocator()
    {
        return locator;
    }

    /* The object stays in its table; there is no handle to release. */
    public void close()
    {
    }

    public void free()
    {
    }

    public long length() throws SQLException
    {
        return locator.read().length;
    }

    public byte[] getBytes(long pos, int length) throws SQLException
    {
        byte[] b = locator.read();
        // For pos below 1 or a negative length this stub throws an unchecked exception from
        // copyOfRange, where the JDBC Blob contract throws SQLException; for example pos 0 gives
        // from -1.
        int from = (int) Math.min(pos - 1, b.length);
        return Arrays.copyOfRange(b, from, (int) Math.min(b.length, from + (long) length));
    }

    public InputStream getBinaryStream() throws SQLException
    {
        return new ByteArrayInputStream(locator.read());
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException
    {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    public long position(byte[] pattern, long start) throws SQLException
    {
        byte[] b = locator.read();
        for (int i = (int) start - 1; i >= 0 && i + pattern.length <= b.length; i++)
            if (Arrays.equals(b, i, i + pattern.length, pattern, 0, pattern.length))
                return i + 1;
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException
    {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
    {
        byte[] b = locator.read();
        b = Arrays.copyOf(b, (int) Math.max(b.length, pos - 1 + len));
        System.arraycopy(bytes, offset, b, (int) pos - 1, len);
        locator.write(b);
        return len;
    }

    /** The bytes written reach the object when the stream is closed. */
    public OutputStream setBinaryStream(long pos)
    {
        return new ByteArrayOutputStream() {
            public void close() throws java.io.IOException
            {
                try {
                    setBytes(pos, toByteArray());
                } catch (SQLException e) {
                    throw new java.io.IOException(e);
                }
            }
        };
    }

    public void truncate(long len) throws SQLException
    {
        locator.write(Arrays.copyOf(locator.read(), (int) len));
    }
}
