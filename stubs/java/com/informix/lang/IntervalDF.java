// Part of the JDBC driver stand-in: an INTERVAL DAY TO FRACTION (or a part of it), kept as its SQL text.
package com.informix.lang;

public class IntervalDF extends Interval
{
    /* The qualifier is the server's to apply; the text is kept as given. */
    public IntervalDF(String text, short qualifier)
    {
        super(text);
    }
}
