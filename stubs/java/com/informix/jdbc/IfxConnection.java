// Part of the JDBC driver stand-in: the driver's connection type, a java.sql.Connection that knows its database.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IfxConnection extends Connection
{
    String getDbName() throws SQLException;
}
