/*
 * Maps the value to two ints, read and written in the same order, x then y, so a value survives a
 * round trip. getSQLTypeName returns the type name that readSQL was given.
 */
package jvptest.udt;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 * The Java class of the opaque type point and of the named row type point_t: two ints.
 */
public class Point implements SQLData
{
    public int x, y;
    String type;

    public String getSQLTypeName()
    {
        return type;
    }

    public void readSQL(SQLInput in, String type) throws SQLException
    {
        this.type = type;
        x = in.readInt();
        y = in.readInt();
    }

    public void writeSQL(SQLOutput out) throws SQLException
    {
        out.writeInt(x);
        out.writeInt(y);
    }
}
