/*
 * Formats the current time as year/month/day with 24-hour time and milliseconds, in the default
 * time zone, creating a new SimpleDateFormat on each call because one instance must not be shared
 * between threads.
 */
package informix.jvp;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamps for trace lines.
 */
public class TimeStamp
{
    public static String now()
    {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date());
    }
}
