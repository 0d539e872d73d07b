// Part of the JDBC driver stand-in: a SET, MULTISET or LIST value. Its Java form is a java.util.Collection
// (a Set for SET, a List otherwise), or an IfxArray.
package com.informix.jdbc;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import com.informix.lang.IfxTypes;

public class IfxCollection extends IfxObject
{
    private static final String[] KINDS = { "SET", "MULTISET", "LIST" };
    private int kind;

    IfxCollection(int type)
    {
        kind = type - IfxTypes.IFXSET;
    }

    public Object toObject()
    {
        return value;
    }

    public IfxArray toArray()
    {
        return value == null ? null : new IfxArray(name, ((Collection) value).toArray());
    }

    /** From a java.sql.Array, a Collection or an Object[]. */
    public void fromObject(Object o) throws SQLException
    {
        if (o instanceof Array)
            o = ((Array) o).getArray();
        Collection c = o instanceof Object[] ? Arrays.asList((Object[]) o) : (Collection) o;
        value = kind == 0 ? new LinkedHashSet(c) : new ArrayList(c);
    }

    public void fromObject(Object o, String typeName) throws SQLException
    {
        name = typeName;
        for (int k = 0; k < KINDS.length; k++)
            if (typeName.toUpperCase().startsWith(KINDS[k]))
                kind = k;
        fromObject(o);
    }

    String text() throws SQLException
    {
        return KINDS[kind] + "{" + literals((Collection) value) + "}";
    }
}
