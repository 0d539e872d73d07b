// Part of the JDBC driver stand-in: the SQLInput a distinct type's SQLData.readSQL reads from: the one value
// of argument i, read by its source type (or the bytes of an opaque source type).
package com.informix.jdbc;

import com.informix.lang.IfxToJavaType;
import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.impl.UDREnvImpl;
import informix.jvp.dbapplet.impl.UDRLMInfo;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Collections;

public class SQLDistinctInput extends IfmxSQLInStream
{
    public SQLDistinctInput(DBAMonitor mon, long conn, long lminfo, int i, int type) throws SQLException
    {
        super(type == 40 || type == 41 ? (Object) readUDT(UDRLMInfo.getUDTArgDataHandle(lminfo, i), UDRLMInfo.getUDTLength(lminfo, i))
              : Collections.singletonList(value(lminfo, i, type)));
    }

    private static Object value(long lminfo, int i, int type) throws SQLException
    {
        switch (type) {
        case 0: case 13: case 15: case 16: case 43: {
            int[] len = new int[1];
            long p = UDRLMInfo.getStringInputParamValue(lminfo, i, len);
            if (p == 0)
                return null;
            byte[] b = new byte[len[0]];
            UDREnvImpl.copyCStringWithLen(p, b, len[0]);
            return new String(b);
        }
        case 1: {
            short v = UDRLMInfo.getShortInputParamValue(lminfo, i);
            return v == Short.MIN_VALUE ? null : (Object) v;
        }
        case 2: {
            int v = UDRLMInfo.getIntInputParamValue(lminfo, i);
            return v == Integer.MIN_VALUE ? null : (Object) v;
        }
        case 3: case 4: {
            boolean[] isNull = new boolean[1];
            double v = type == 3 ? UDRLMInfo.getDoubleInputParamValue(lminfo, isNull, i)
                                 : UDRLMInfo.getFloatInputParamValue(lminfo, isNull, i);
            return isNull[0] ? null : (Object) v;
        }
        case 5: case 8: {
            int[] scale = new int[1];
            String digits = UDRLMInfo.getParamValueAsString(lminfo, i, scale);
            return digits == null ? null : new BigDecimal(new BigInteger(digits), scale[0]);
        }
        case 45: {
            int v = UDRLMInfo.getBooleanInputParamValue(lminfo, i);
            return v == -1 ? null : (Object) (v != 0);
        }
        }
        byte[] b = new byte[Math.max(UDRLMInfo.getParamMaxLength(lminfo, i), 10)];
        int[] len = new int[1];
        UDRLMInfo.getParamValue(lminfo, i, b, len);
        switch (type) {
        case 7: return IfxToJavaType.IfxToJavaDate(b, (short) 0);
        case 10: return IfxToJavaType.IfxToJavaDateTime(b, (short) len[0]);
        case 14: return len[0] == 0 ? null : new String(b, 0, len[0]).trim();
        case 17: return IfxToJavaType.IfxToJavaSmallInt(b, (short) 0) == 0 ? null : (Object) IfxToJavaType.IfxToJavaLongInt(b, (short) 0);
        }
        throw new SQLException("Distinct types of " + type + " are not supported.", "IX000", -9447);
    }
}
