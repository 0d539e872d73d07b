/*
 * Lets a UDR print messages by zone and read or set the level of each zone.
 */
package com.informix.udr;

/**
 * Zoned tracing as a UDR uses it.
 */
public interface UDRTraceable
{
    void tracePrint(String zone, int traceLevel, String traceMessage);
    int traceLevel(String zone);
    void traceSet(String zone, int traceLev);
}
