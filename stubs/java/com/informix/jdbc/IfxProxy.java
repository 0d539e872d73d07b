// Part of the JDBC driver stand-in: hands the java.sql calls on direct connections, their statements,
// result sets and metadata to H2. It translates the server's SQL dialect on the way in, and H2's
// "table not found" into the server's error -206 on the way out. A public method of the handler
// class with the called method's name and parameters replaces H2's.
package com.informix.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

class IfxProxy implements InvocationHandler
{
    private static final List SQL_METHODS = Arrays.asList("execute", "executeQuery", "executeUpdate",
        "executeLargeUpdate", "addBatch", "prepareStatement", "prepareCall", "nativeSQL");
    private static final List WRAPPED = Arrays.asList(Statement.class, PreparedStatement.class,
        CallableStatement.class, DatabaseMetaData.class, ResultSet.class);

    final Object target;
    IfxDirectHandler conn;
    private final IfxDialect dialect;

    IfxProxy(Object target, IfxDirectHandler conn, IfxDialect dialect)
    {
        this.target = target;
        this.conn = conn;
        this.dialect = dialect;
    }

    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable
    {
        try {
            Method own = null;
            try {
                own = getClass().getMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
            }
            if (own != null && own.getDeclaringClass() != Object.class)
                return own.invoke(this, a);

            String name = m.getName();
            IfxDialect d = dialect;
            if (a != null && a.length > 0 && a[0] instanceof String && SQL_METHODS.contains(name)) {
                d = new IfxDialect(conn.h2, (String) a[0]);
                a[0] = d.sql;
            }
            Object r = m.invoke(target, a);
            if (d != null && name.startsWith("execute"))
                d.check(r, (Statement) target);
            Class type = m.getReturnType();
            if (r == null || !WRAPPED.contains(type))
                return r;
            if (type == ResultSet.class)
                type = IfxResultSet.class;
            return Proxy.newProxyInstance(IfxProxy.class.getClassLoader(), new Class[] { type },
                                          new IfxProxy(r, conn, name.startsWith("prepare") ? d : null));
        } catch (InvocationTargetException e) {
            throw error(e.getCause());
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private static Throwable error(Throwable t)
    {
        if (!(t instanceof SQLException))
            return t;
        switch (((SQLException) t).getErrorCode()) {
        case 42102: case 42103: case 42104: case 90079:    // table or schema not found
            return new SQLException(t.getMessage(), "42000", -206, t);
        }
        return t;
    }

    public Connection getConnection()
    {
        return conn.self;
    }

    public String getUserName()
    {
        return conn.user;
    }

    /** A smart large object's column keeps the raw bytes of its locator, which name the object's row. */
    public void setBlob(int i, Blob b) throws SQLException
    {
        if (b instanceof IfxBblob)
            ((PreparedStatement) target).setBytes(i, new IfxLoc(((IfxBblob) b).getLocator()).getRawLocator());
        else
            ((PreparedStatement) target).setBlob(i, b);
    }

    public Blob getBlob(String column) throws SQLException
    {
        byte[] raw = ((ResultSet) target).getBytes(column);
        return raw == null ? null : new IfxBblob(new IfxLoc(raw, null).locator);
    }

    public Blob getBlob(String column, int mode) throws SQLException
    {
        return getBlob(column);
    }
}
