// Part of the JDBC driver stand-in: a smart large object's locator. It names a row of the stand-in's
// table informix.smartblobs, which holds the object's bytes.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class IfxLocator
{
    long id;

    public IfxLocator()
    {
    }

    IfxLocator(long id)
    {
        this.id = id;
    }

    /** Makes a new, empty object and names it. */
    void create() throws SQLException
    {
        try (Connection c = IfxDriver.h2();
             PreparedStatement p = c.prepareStatement("insert into informix.smartblobs(data) values(X'')",
                                                      Statement.RETURN_GENERATED_KEYS)) {
            p.executeUpdate();
            ResultSet rs = p.getGeneratedKeys();
            rs.next();
            id = rs.getLong(1);
        }
    }

    byte[] read() throws SQLException
    {
        try (Connection c = IfxDriver.h2();
             PreparedStatement p = c.prepareStatement("select data from informix.smartblobs where id = ?")) {
            p.setLong(1, id);
            ResultSet rs = p.executeQuery();
            if (!rs.next())
                throw new SQLException("No large object " + id + ".");
            return rs.getBytes(1);
        }
    }

    void write(byte[] data) throws SQLException
    {
        try (Connection c = IfxDriver.h2();
             PreparedStatement p = c.prepareStatement("update informix.smartblobs set data = ? where id = ?")) {
            p.setBytes(1, data);
            p.setLong(2, id);
            p.executeUpdate();
        }
    }
}
