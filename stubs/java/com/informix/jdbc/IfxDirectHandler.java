// Part of the JDBC driver stand-in: a direct connection (the members of IfxDirectConnection and the
// Connection methods it answers itself); the rest goes to its H2 connection.
package com.informix.jdbc;

import com.informix.lang.IfxTypes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Hashtable;
import java.util.Map;

class IfxDirectHandler extends IfxProxy
{
    final Connection h2;
    final String dir, db, user;
    IfxDirectConnection self;
    private final IfxDirectProtocol proto = new IfxDirectProtocol();
    private Map typeMap = new Hashtable();
    private Connection second;

    IfxDirectHandler(Connection h2, String dir, String db, String user)
    {
        super(h2, null, null);
        conn = this;
        this.h2 = h2;
        this.dir = dir;
        this.db = db;
        this.user = user;
    }

    public String getDbName()
    {
        return db;
    }

    public String getCatalog()
    {
        return db;
    }

    /** 1: a database with transaction logging, as H2 databases are. */
    public int getDatabaseType()
    {
        return 1;
    }

    /* Every statement commits by itself here, so there is no commit to force or hold back. */
    public void setForcedSendCommit(boolean on)
    {
    }

    /** The id of the extended type name, 0 when there is none. */
    public int gettypebyname(Object unused, String name) throws SQLException
    {
        try (PreparedStatement p = h2.prepareStatement("select _rowid_ from informix.sysxtdtypes where name = ?")) {
            p.setString(1, name.toLowerCase());
            ResultSet rs = p.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    public synchronized Connection getSecondConn() throws SQLException
    {
        if (second == null || second.isClosed())
            second = IfxDriver.open(dir, db, user);
        return second;
    }

    public IfxProtocol getProto()
    {
        return proto;
    }

    public Map getTypeMap()
    {
        return typeMap;
    }

    public void setTypeMap(Map map)
    {
        typeMap = map;
    }

    public SQLWarning getWarnings()
    {
        return proto.warnings;
    }

    public void setResultSetMetaData(IfxResultSetMetaData md)
    {
        proto.meta = md;
    }

    /** An empty ROW or collection object for a column of the metadata set last. */
    public IfxObject makeInstance(int column) throws SQLException
    {
        IfxObject o = makeInstanceFromIfxType(null, (short) proto.meta.getColumnType(column));
        o.name = proto.meta.getExtendedName(column);
        return o;
    }

    public IfxObject makeInstanceFromIfxType(Connection c, short type) throws SQLException
    {
        if (type == IfxTypes.IFXROW)
            return new IfxRow();
        if (type >= IfxTypes.IFXSET && type <= IfxTypes.IFXLIST)
            return new IfxCollection(type);
        throw new SQLException("Not a row or collection type: " + type);
    }

    public synchronized void close() throws SQLException
    {
        if (second != null)
            second.close();
        h2.close();
    }
}
