/*
 * A single method through which a UDR writes one message to the JVP log.
 */
package com.informix.udr;

/**
 * The JVP log as a UDR writes to it.
 */
public interface UDRLog
{
    void log(String mess);
}
