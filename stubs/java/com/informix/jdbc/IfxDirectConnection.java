// Part of the JDBC driver stand-in: a direct connection, one that runs SQL in the session of the routine's caller.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IfxDirectConnection extends IfxConnection
{
    int getDatabaseType() throws SQLException;
    void setForcedSendCommit(boolean on) throws SQLException;
    int gettypebyname(Object unused, String name) throws SQLException;
    Connection getSecondConn() throws SQLException;
    IfxProtocol getProto() throws SQLException;
    void setResultSetMetaData(IfxResultSetMetaData md) throws SQLException;
    IfxObject makeInstance(int column) throws SQLException;
    IfxObject makeInstanceFromIfxType(Connection conn, short type) throws SQLException;
}
