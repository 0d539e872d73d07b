// Part of the JDBC driver stand-in: a smart large object given to a routine, as a Blob or a Clob; a NULL
// argument's locator (all zero bytes, a row that never exists) gives null.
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
        return locator.id == 0 ? null : new IfxBblob(locator);
    }

    public IfxCblob toClob()
    {
        return locator.id == 0 ? null : new IfxCblob(locator);
    }
}
