// Part of the JDBC driver stand-in: the result sets of direct connections.
package com.informix.jdbc;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface IfxResultSet extends ResultSet
{
    /** The mode is accepted for the callers' sake; the blob is read whole. */
    Blob getBlob(String column, int mode) throws SQLException;
}
