// Part of the JDBC driver stand-in: an INTERVAL value, kept as its SQL text (e.g. "1-06", "3 10:00:00").
package com.informix.lang;

public class Interval
{
    private final String text;

    Interval(String text)
    {
        this.text = text;
    }

    public String toString()
    {
        return text;
    }
}
