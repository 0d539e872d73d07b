// Part of the JDBC driver stand-in: the java.sql.Struct form of a ROW value.
package com.informix.jdbc;

import java.sql.Struct;
import java.util.Map;

public class IfxStruct implements Struct
{
    private final String name;
    private final Object[] attributes;

    IfxStruct(String name, Object[] attributes)
    {
        this.name = name;
        this.attributes = attributes;
    }

    public String getSQLTypeName()
    {
        return name;
    }

    public Object[] getAttributes()
    {
        return attributes;
    }

    public Object[] getAttributes(Map map)
    {
        return attributes;
    }
}
