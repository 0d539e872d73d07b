/*
 * Holds per-iterator fields and makes DBA thread names unique across all modules with one shared
 * counter: modules "mod" then "lib" give "mod#1" and "lib#2".
 */
package informix.jvp.dbapplet.impl;

/**
 * State kept across the calls of an iterator UDR, and the names of DBA threads.
 */
class DBAThreadSupport
{
    int count;
    String[] lines;

    private static int serial = 0;

    /**
     * Each DBA thread name is the module name with a serial number.
     */
    static synchronized String getUniqueThreadName(String moduleName)
    {
        return moduleName + "#" + (++serial);
    }
}
