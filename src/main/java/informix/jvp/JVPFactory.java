/*
 * Maps a database name to the Hashtable of class loaders kept for that database.
 */
package informix.jvp;

import java.util.Hashtable;

/**
 * Holds the class loaders of each database.
 */
public interface JVPFactory
{
    Hashtable getDbFactory(String dbname);
    void addDbFactory(String dbname, Hashtable factory);
}
