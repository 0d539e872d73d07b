// Part of the JDBC driver stand-in: creates and writes smart large objects. A descriptor number is the
// number of the object's row.
package com.informix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

public class IfxSmartBlob
{
    public IfxSmartBlob(Connection conn)
    {
    }

    public int IfxLoCreate(IfxLobDescriptor desc, int mode, IfxLocator locator) throws SQLException
    {
        locator.create();
        return (int) locator.id;
    }

    /** Appends len bytes of the stream to the object. */
    public void IfxLoWrite(int fd, InputStream in, int len) throws IOException, SQLException
    {
        IfxLocator l = new IfxLocator(fd);
        byte[] old = l.read(), data = in.readNBytes(len);
        byte[] all = new byte[old.length + data.length];
        System.arraycopy(old, 0, all, 0, old.length);
        System.arraycopy(data, 0, all, old.length, data.length);
        l.write(all);
    }

    public void IfxLoClose(int fd)
    {
    }
}
