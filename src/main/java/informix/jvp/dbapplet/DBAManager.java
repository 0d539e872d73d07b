/*
 * Loads the classes of a UDR module and then returns a loaded class by name.
 */
package informix.jvp.dbapplet;

/**
 * Loads the classes of Java UDRs.
 */
public interface DBAManager
{
    void loadUDRClass(String moduleName) throws ClassNotFoundException;
    Class getLoadedClass(String name) throws ClassNotFoundException;
}
