/*
 * Builds SQLExceptions with SQLState IX000, the given negative error code and a message, taking
 * the message from a fixed table when none is passed.
 */
package informix.jvp.dbapplet.impl;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Makes the SQLExceptions that the JVP raises to the server: the negative code is the error
 * code, the text the message.
 */
class GenErr
{
    static final String SQLSTATE = "IX000";

    // the texts of the errors raised without one
    private static Hashtable texts = new Hashtable();
    static {
        texts.put(new Integer(-9484), "Invalid jar name: it must name the current database and user");
        texts.put(new Integer(-9486), "The URL does not name a jar file");
        texts.put(new Integer(-9488), "The jar is in use by a routine");
        texts.put(new Integer(-9491), "Must be called on a DBA thread");
    }

    static SQLException sqle(int code, String text)
    {
        return new SQLException(text, SQLSTATE, code);
    }

    static SQLException sqle(int code)
    {
        // For example, sqle(-9491) gives "Must be called on a DBA thread"; a code that is not in
        // the table gives a null message.
        return sqle(code, (String)texts.get(new Integer(code)));
    }

    /**
     * The locale names the client's language; the texts here have only one.
     */
    static SQLException sqle(int code, String text, String locale)
    {
        // The locale is not read, so the result is the same as sqle(code, text).
        return sqle(code, text);
    }
}
