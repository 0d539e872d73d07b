/*
 * Finds the UDR environment from the calling thread alone: a DBA thread carries its current UDR
 * context, so the caller passes nothing.
 */
package com.informix.udr;

import informix.jvp.dbapplet.impl.DBAThreadImpl;

import java.sql.SQLException;

/**
 * Gives a Java UDR the environment of the call it runs in.
 */
public class UDRManager
{
    /**
     * Off a DBA thread there is no UDR call, and the result is null.
     */
    public static UDREnv getUDREnv() throws SQLException
    {
        Thread th = Thread.currentThread();
        if (th instanceof DBAThreadImpl)
            return ((DBAThreadImpl)th).getUDREnv();
        return null;
    }
}
