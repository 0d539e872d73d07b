// Part of the JDBC driver stand-in: a UDT value in one of its external forms (SENDRECV, IMPEXP, IMPEXPBIN),
// and the Java routines that the support functions registered by sqlj.registerJUDTfuncs run. The text
// form (LVARCHAR, IMPEXP) of a UDT is the comma-separated SQL literals of the values its writeSQL writes,
// e.g. 1,2,'a'; the binary form (SENDRECV, IMPEXPBIN) is the UDT's bytes (see IfmxSQLInStream).
package com.informix.jdbc;

import com.informix.udr.UDRManager;
import informix.jvp.dbapplet.impl.SQLJParamImpl;
import informix.jvp.dbapplet.impl.UDREnvImpl;
import informix.jvp.dbapplet.impl.UDRLMInfo;
import java.sql.SQLData;
import java.sql.SQLException;

public class IfxDataPointer
{
    public long lminfo;
    /** The number of bytes written to the return value. */
    public int written;
    private final int index;
    private final String text;

    /** Argument index of the current call; text: its IMPEXP text, null for a binary form. */
    public IfxDataPointer(long lminfo, int index, String text)
    {
        this.lminfo = lminfo;
        this.index = index;
        this.text = text;
    }

    /** Makes the routine's return UDT from its text (a String, or an IMPEXP pointer) or its bytes. */
    public static SQLData IfxDataInput(Object in) throws SQLException
    {
        String[] name = new String[1];
        SQLData o = (SQLData) SQLJParamImpl.makeParamObject(UDRManager.getUDREnv(), -1, name);
        IfxDataPointer p = in instanceof IfxDataPointer ? (IfxDataPointer) in : null;
        if (p != null && p.text == null)
            o.readSQL(new IfmxSQLInStream(null, 0, UDRLMInfo.getUDTArgDataHandle(p.lminfo, p.index),
                                          UDRLMInfo.getUDTLength(p.lminfo, p.index)), name[0]);
        else
            o.readSQL(new IfmxSQLInStream(IfxObject.parse(p != null ? p.text : (String) in, new int[1], (char) 0)), name[0]);
        return o;
    }

    /** The routine's return form of the UDT: its text for LVARCHAR and IMPEXP, else its bytes. */
    public static Object IfxDataOutput(SQLData o) throws SQLException
    {
        long lminfo = ((UDREnvImpl) UDRManager.getUDREnv()).lminfo;
        int type = UDRLMInfo.getSQLRetType(lminfo, 0);
        boolean binary = type == 44 || type == 47;
        IfmxSQLOutStream out = new IfmxSQLOutStream(null, 0, binary ? UDRLMInfo.getUDTRetDataHandle(lminfo) : 0);
        o.writeSQL(out);
        if (!binary)
            return IfxObject.literals(out.values);
        IfxDataPointer p = new IfxDataPointer(lminfo, -1, null);
        p.written = out.length();
        return p;
    }
}
