// Part of the JDBC driver stand-in: an INTERVAL YEAR TO MONTH (or a part of it), kept as its SQL text.
package com.informix.lang;

public class IntervalYM extends Interval
{
    /* The qualifier is the server's to apply; the text is kept as given. */
    public IntervalYM(String text, short qualifier)
    {
        super(text);
    }
}
