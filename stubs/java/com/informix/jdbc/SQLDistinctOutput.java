// Part of the JDBC driver stand-in: the SQLOutput a distinct type's SQLData.writeSQL writes to: its value
// becomes the return value (i = -1) or OUT argument i, written by the source type (or as the bytes of an
// opaque source type).
package com.informix.jdbc;

import com.informix.lang.JavaToIfxType;
import informix.jvp.dbapplet.DBAMonitor;
import informix.jvp.dbapplet.impl.UDRLMInfo;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;

public class SQLDistinctOutput extends IfmxSQLOutStream
{
    private final long lminfo;
    private final int i, type;

    public SQLDistinctOutput(DBAMonitor mon, long conn, long lminfo, int i, int type)
    {
        super(mon, conn, type != 40 && type != 41 ? 0 : i == -1 ? UDRLMInfo.getUDTRetDataHandle(lminfo)
                                                  : UDRLMInfo.getUDTArgDataHandle(lminfo, i));
        this.lminfo = lminfo;
        this.i = i;
        this.type = type;
    }

    void put(char kind, Object v) throws SQLException
    {
        if (type == 40 || type == 41) {
            super.put(kind, v);
            return;
        }
        if (v == null) {
            if (i == -1)
                UDRLMInfo.setReturnIsNull(lminfo);
            return;
        }
        switch (type) {
        case 1: UDRLMInfo.putShortOutputParamValue(lminfo, ((Number) v).shortValue(), i); break;
        case 2: UDRLMInfo.putIntOutputParamValue(lminfo, ((Number) v).intValue(), i); break;
        case 3: UDRLMInfo.putDoubleOutputParamValue(lminfo, ((Number) v).doubleValue(), i); break;
        case 4: UDRLMInfo.putFloatOutputParamValue(lminfo, ((Number) v).floatValue(), i); break;
        case 45: UDRLMInfo.putBooleanOutputParamValue(lminfo, (Boolean) v, i); break;
        case 5: case 8: {
            BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
            UDRLMInfo.putDecString(lminfo, d.unscaledValue().toString(), i, d.scale());
            break;
        }
        case 7: UDRLMInfo.putParamValue(lminfo, JavaToIfxType.JavaToIfxDate((Date) v), i); break;
        case 10: UDRLMInfo.putParamValue(lminfo, JavaToIfxType.JavaToIfxDateTime((java.util.Date) v), i); break;
        case 14: UDRLMInfo.putParamValue(lminfo, v.toString().getBytes(), i); break;
        case 17: UDRLMInfo.putParamValue(lminfo, JavaToIfxType.JavaToIfxLongInt(((Number) v).longValue()), i); break;
        default: UDRLMInfo.putStringOutputParamValue(lminfo, v.toString(), i);
        }
    }
}
