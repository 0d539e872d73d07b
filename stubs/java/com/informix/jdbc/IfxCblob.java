// Part of the JDBC driver stand-in: a character smart large object (CLOB), kept as UTF-8 bytes in its row
// of informix.smartblobs. Positions count from 1.
package com.informix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

public class IfxCblob implements Clob
{
    private final IfxLocator locator;

    public IfxCblob(IfxLocator locator)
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

    private String text() throws SQLException
    {
        return new String(locator.read(), StandardCharsets.UTF_8);
    }

    public long length() throws SQLException
    {
        return text().length();
    }

    public String getSubString(long pos, int length) throws SQLException
    {
        String s = text();
        // A pos below 1 makes from negative, so substring throws StringIndexOutOfBoundsException
        // here, unlike the JDBC Clob contract, which throws SQLException for such a pos; a pos
        // past the end gives an empty string.
        int from = (int) Math.min(pos - 1, s.length());
        return s.substring(from, (int) Math.min(s.length(), from + (long) length));
    }

    public Reader getCharacterStream() throws SQLException
    {
        return new StringReader(text());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException
    {
        return new ByteArrayInputStream(text().getBytes(StandardCharsets.US_ASCII));
    }

    public long position(String pattern, long start) throws SQLException
    {
        int i = text().indexOf(pattern, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob pattern, long start) throws SQLException
    {
        return position(pattern.getSubString(1, (int) pattern.length()), start);
    }

    public int setString(long pos, String str) throws SQLException
    {
        return setString(pos, str, 0, str.length());
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        StringBuilder s = new StringBuilder(text());
        while (s.length() < pos - 1)
            s.append(' ');
        s.replace((int) pos - 1, (int) Math.min(s.length(), pos - 1 + len), str.substring(offset, offset + len));
        locator.write(s.toString().getBytes(StandardCharsets.UTF_8));
        return len;
    }

    public OutputStream setAsciiStream(long pos)
    {
        Writer w = setCharacterStream(pos);
        return new OutputStream() {
            public void write(int b) throws java.io.IOException
            {
                w.write(b & 0x7f);
            }

            public void close() throws java.io.IOException
            {
                w.close();
            }
        };
    }

    /** The characters written reach the object when the writer is closed. */
    public Writer setCharacterStream(long pos)
    {
        return new StringWriter() {
            public void close() throws java.io.IOException
            {
                try {
                    setString(pos, toString());
                } catch (SQLException e) {
                    throw new java.io.IOException(e);
                }
            }
        };
    }

    public void truncate(long len) throws SQLException
    {
        String s = text();
        locator.write(s.substring(0, (int) Math.min(len, s.length())).getBytes(StandardCharsets.UTF_8));
    }
}
