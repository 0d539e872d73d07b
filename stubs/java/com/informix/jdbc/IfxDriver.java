// Part of the JDBC driver stand-in: the driver of direct connections (jdbc:informix-direct:...). It runs
// their SQL in an embedded H2 database, one per session database, in the folder the server names.
package com.informix.jdbc;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class IfxDriver implements Driver
{
    private static final String[] CATALOG = {
        "create schema if not exists informix",
        "create table if not exists informix.sysprocedures(procname varchar, isproc boolean, paramtypes varchar, "
            + "rettype varchar, externalname varchar, langid int, isiterator boolean)",
        "create table if not exists informix.sysxtdtypes(name varchar, mode char(1), length int, maxlen int, source varchar)",
        "create table if not exists informix.syscasts(argtype varchar, rettype varchar, routine varchar, class char(1))",
        "create table if not exists informix.smartblobs(id bigint auto_increment primary key, data blob)",
        "create view if not exists informix.systables as select lower(table_name) tabname, lower(table_schema) owner "
            + "from information_schema.tables where lower(table_schema) <> 'information_schema'",
    };
    private static String dataDir, database, user;

    static {
        try {
            DriverManager.registerDriver(new IfxDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Names the session whose database direct connections use: the file dataDir/database, and its user. */
    public static synchronized void setSession(String dataDir, String database, String user)
    {
        IfxDriver.dataDir = dataDir;
        IfxDriver.database = database;
        IfxDriver.user = user;
    }

    /** A plain H2 connection to the session database, for the driver's own use. */
    static synchronized Connection h2() throws SQLException
    {
        return h2(dataDir, database);
    }

    static Connection h2(String dir, String db) throws SQLException
    {
        if (dir == null || db == null)
            throw new SQLException("Database not selected yet.", "IX000", -349);
        String url = "jdbc:h2:file:" + new File(dir, db).getAbsolutePath() + ";DATABASE_TO_LOWER=TRUE;TRACE_LEVEL_FILE=0";
        Connection c = org.h2.Driver.load().connect(url, new Properties());
        try (Statement s = c.createStatement()) {
            for (String ddl : CATALOG)
                s.execute(ddl);
        }
        return c;
    }

    static IfxDirectConnection open(String dir, String db, String usr) throws SQLException
    {
        IfxDirectHandler h = new IfxDirectHandler(h2(dir, db), dir, db, usr);
        h.self = (IfxDirectConnection) Proxy.newProxyInstance(IfxDriver.class.getClassLoader(),
                                                             new Class[] { IfxDirectConnection.class }, h);
        return h.self;
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        synchronized (IfxDriver.class) {
            return open(dataDir, database, user);
        }
    }

    /* Any text may follow the prefix (":", ";..." or "/jdbc:usr=..."): it all means the current session. */
    public boolean acceptsURL(String url)
    {
        // Only the direct prefix is accepted here, whereas the Informix driver also accepts
        // jdbc:informix-sqli: URLs for client connections over the network.
        return url != null && url.startsWith("jdbc:informix-direct:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
