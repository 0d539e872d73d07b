// Part of the JDBC driver stand-in: the wire protocol of a connection (a direct connection has no wire).
package com.informix.jdbc;

public class IfxProtocol
{
}
