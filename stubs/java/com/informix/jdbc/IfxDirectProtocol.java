// Part of the JDBC driver stand-in: the state of a direct connection's session with the server.
package com.informix.jdbc;

import java.sql.SQLWarning;

public class IfxDirectProtocol extends IfxProtocol
{
    public String message;
    public String SQLState;
    public int sqlcode;
    SQLWarning warnings;
    IfxResultSetMetaData meta;

    /* Internal queries behave like any other here. */
    public void setInternalQuery()
    {
    }

    public void resetInternalQuery()
    {
    }

    public void chainWarnings(SQLWarning w)
    {
        if (warnings == null)
            warnings = w;
        else
            warnings.setNextWarning(w);
    }

    public IfxResultSetMetaData getMetaData()
    {
        return meta;
    }
}
