// Part of the JDBC driver stand-in: Java values to the server's byte formats (described in IfxToJavaType).
package com.informix.lang;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.temporal.ChronoUnit;

public class JavaToIfxType
{
    /** A 2-byte big-endian length, then the bytes of s in the encoding. */
    public static byte[] JavaToIfxChar(String s, String encoding) throws IOException
    {
        byte[] b = s.getBytes(encoding);
        return ByteBuffer.allocate(b.length + 2).putShort((short) b.length).put(b).array();
    }

    public static byte[] JavaToIfxInterval(Interval i)
    {
        return i.toString().getBytes();
    }

    public static byte[] JavaToIfxDate(Date d)
    {
        long days = d == null ? Integer.MIN_VALUE : ChronoUnit.DAYS.between(IfxToJavaType.DAY_ZERO, d.toLocalDate());
        return ByteBuffer.allocate(4).putInt((int) days).array();
    }

    /** "hh:mm:ss" for a Time; "yyyy-mm-dd hh:mm:ss[.fffff]" for a Timestamp. */
    public static byte[] JavaToIfxDateTime(java.util.Date d)
    {
        String s = d.toString();
        if (d instanceof Timestamp)
            s = s.replaceFirst("\\.?0*$", "");
        return s.getBytes();
    }

    public static byte[] JavaToIfxLongInt(long v)
    {
        return ByteBuffer.allocate(10).putShort((short) (v < 0 ? -1 : 1)).putLong(v).array();
    }
}
