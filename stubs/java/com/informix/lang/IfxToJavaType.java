// Part of the JDBC driver stand-in: values from the server's byte formats to Java. The formats are the
// stand-ins' own (see JavaToIfxType): DATE a 4-byte big-endian day count from 1899-12-31
// (Integer.MIN_VALUE: NULL); INT8 a 2-byte sign (0: NULL) then the 8-byte value; DATETIME and INTERVAL
// their SQL text; character data a byte string in the database encoding.
package com.informix.lang;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;

public class IfxToJavaType
{
    static final LocalDate DAY_ZERO = LocalDate.of(1899, 12, 31);

    public static Date IfxToJavaDate(byte[] b, short offset)
    {
        int days = ByteBuffer.wrap(b, offset, 4).getInt();
        return days == Integer.MIN_VALUE ? null : Date.valueOf(DAY_ZERO.plusDays(days));
    }

    /** The DATETIME text of the first len bytes; a date or time alone gets the rest from 1970-01-01 00:00:00. */
    public static Timestamp IfxToJavaDateTime(byte[] b, short len)
    {
        if (len <= 0)
            return null;
        String s = new String(b, 0, len).trim();
        String date = s.contains("-") ? s.split(" ")[0] : "1970-01-01";
        String time = s.contains(":") ? s.substring(s.lastIndexOf(' ') + 1) : "00:00:00";
        date = (date + "-01-01").substring(0, 10);
        if (time.indexOf(':') == time.lastIndexOf(':'))
            time += ":00";
        return Timestamp.valueOf(date + " " + time);
    }

    public static Interval IfxToJavaInterval(byte[] b, short len)
    {
        return len <= 0 ? null : new Interval(new String(b, 0, len));
    }

    public static short IfxToJavaSmallInt(byte[] b, short offset)
    {
        return ByteBuffer.wrap(b, offset, 2).getShort();
    }

    public static long IfxToJavaLongInt(byte[] b, short offset)
    {
        return ByteBuffer.wrap(b, offset + 2, 8).getLong();
    }

    /** The bytes from offset to the end or to the first 0 byte, decoded with the encoding. */
    public static String IfxToJavaChar(byte[] b, short offset, String encoding) throws IOException
    {
        int end = offset;
        while (end < b.length && b[end] != 0)
            end++;
        return new String(b, offset, end - offset, encoding);
    }
}
