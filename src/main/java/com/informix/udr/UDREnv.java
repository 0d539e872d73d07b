/*
 * Declares the view of its own call that a running Java UDR gets from UDRManager.getUDREnv: facts
 * about the routine and client, a slot for state kept between calls, iterator bookkeeping, and
 * access to the JVP's log, tracing, properties and a JDBC connection.
 */
package com.informix.udr;

import informix.jvp.JVPProperties;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * What a Java UDR can learn of the call that runs it.
 */
public interface UDREnv
{
    String getName();
    String getClientLocale();
    String[] getParamTypeName();
    String getReturnTypeName();
    void setUDRState(Object state);
    Object getUDRState();
    int getSetIterationState();
    void setSetIterationIsDone(boolean done);
    UDRTraceable getTraceable();
    UDRLog getLog();
    JVPProperties getProperties();
    Connection getJdbcConn() throws SQLException;
}
