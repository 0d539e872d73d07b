/*
 * Maps the value to one BigDecimal. readSQL keeps the SQL type name and reads the amount; writeSQL
 * writes only the amount.
 */
package jvptest.udt;

import java.math.BigDecimal;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 * The Java class of the distinct type dollars (source decimal).
 */
public class Dollars implements SQLData
{
    public BigDecimal amount;
    /**
     * Null on an instance made with new until readSQL runs, so getSQLTypeName returns null for it.
     */
    String type;

    public String getSQLTypeName()
    {
        return type;
    }

    public void readSQL(SQLInput in, String type) throws SQLException
    {
        this.type = type;
        amount = in.readBigDecimal();
    }

    public void writeSQL(SQLOutput out) throws SQLException
    {
        out.writeBigDecimal(amount);
    }
}
