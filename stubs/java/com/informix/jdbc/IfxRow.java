// Part of the JDBC driver stand-in: a ROW value. Its Java form is an instance of the class the type map
// gives for its type name when that class is an SQLData, else an IfxStruct.
package com.informix.jdbc;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;

public class IfxRow extends IfxObject
{
    public Object toObject() throws SQLException
    {
        Object[] fields = (Object[]) value;
        Class c = map == null || name == null ? null : (Class) map.get(name);
        if (c == null || !SQLData.class.isAssignableFrom(c))
            return new IfxStruct(name, fields);
        try {
            SQLData o = (SQLData) c.getDeclaredConstructor().newInstance();
            o.readSQL(new IfmxSQLInStream(Arrays.asList(fields)), name);
            return o;
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot make a " + c.getName() + ": " + e, "IX000", -9451, e);
        }
    }

    /** From a Struct, an SQLData or the field values. */
    public void fromObject(Object o) throws SQLException
    {
        if (o instanceof Struct)
            o = ((Struct) o).getAttributes();
        else if (o instanceof SQLData) {
            IfmxSQLOutStream out = new IfmxSQLOutStream(null, 0, 0);
            ((SQLData) o).writeSQL(out);
            o = out.values.toArray();
        }
        value = o;
    }

    public void fromObject(Object o, String typeName, IfxConnection conn) throws SQLException
    {
        name = typeName;
        fromObject(o);
    }

    String text() throws SQLException
    {
        return "ROW(" + literals(Arrays.asList((Object[]) value)) + ")";
    }
}
