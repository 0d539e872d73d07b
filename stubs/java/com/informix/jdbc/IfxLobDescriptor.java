// Part of the JDBC driver stand-in: how to create a smart large object. The stand-in's objects have no
// storage options, so nothing is kept.
package com.informix.jdbc;

import java.sql.Connection;

public class IfxLobDescriptor
{
    public IfxLobDescriptor(Connection conn)
    {
    }

    public void setCreateFlags(int flags)
    {
    }
}
