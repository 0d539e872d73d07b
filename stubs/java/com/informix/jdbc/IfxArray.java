// Part of the JDBC driver stand-in: the java.sql.Array form of a collection value.
package com.informix.jdbc;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

public class IfxArray implements Array
{
    private final String typeName;
    private final Object[] elements;

    /** typeName: the collection's type, e.g. "set(integer not null)". */
    IfxArray(String typeName, Object[] elements)
    {
        this.typeName = typeName;
        this.elements = elements;
    }

    /** The element type of the collection type, e.g. "integer". */
    public String getBaseTypeName()
    {
        return typeName == null ? null : typeName.replaceFirst("^[^(]*\\((.*)\\)$", "$1").replaceFirst("(?i) not null$", "");
    }

    public int getBaseType()
    {
        // Always Types.JAVA_OBJECT in this stub, whatever the collection holds, while the JDBC
        // Array contract has getBaseType give the elements' own type code, such as Types.INTEGER
        // for set(integer not null).
        return Types.JAVA_OBJECT;
    }

    public Object getArray()
    {
        return elements;
    }

    public Object getArray(Map map)
    {
        return elements;
    }

    public Object getArray(long index, int count)
    {
        return Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
    }

    public Object getArray(long index, int count, Map map)
    {
        return getArray(index, count);
    }

    public ResultSet getResultSet() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(Map map) throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count) throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count, Map map) throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public void free()
    {
    }
}
