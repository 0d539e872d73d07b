// Part of the JDBC driver stand-in: a locator in the server's raw form, 8 big-endian bytes holding the
// number of its row in informix.smartblobs.
package com.informix.jdbc;

import java.nio.ByteBuffer;
import java.sql.Connection;

public class IfxLoc
{
    final IfxLocator locator;

    public IfxLoc(byte[] raw, Connection conn)
    {
        locator = new IfxLocator(ByteBuffer.wrap(raw).getLong());
    }

    public IfxLoc(IfxLocator locator)
    {
        this.locator = locator;
    }

    public byte[] getRawLocator()
    {
        return ByteBuffer.allocate(8).putLong(locator.id).array();
    }
}
