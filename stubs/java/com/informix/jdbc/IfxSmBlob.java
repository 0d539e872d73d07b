// Part of the JDBC driver stand-in: a smart large object given to a routine, as a Blob or a Clob.
package com.informix.jdbc;

public class IfxSmBlob
{
    private final IfxLocator locator;

    public IfxSmBlob(IfxConnection conn, IfxLoc loc)
    {
        locator = loc.locator;
    }

    public IfxBblob toBlob()
    {
        return new IfxBblob(locator);
    }

    public IfxCblob toClob()
    {
        return new IfxCblob(locator);
    }
}
