package informix.jvp.impl;

import informix.jvp.JVPFactory;

import java.util.Hashtable;

/**
 * JVPFactory instance holds all of the data base Class loader instances.
 */

class JVPFactoryImpl implements JVPFactory 
{
    private Hashtable factorylist;

    public JVPFactoryImpl() 
    {
        factorylist = new Hashtable();
    }
    /**
     * getDbFactory method returns the list of class loaders for the database whose
     * name is provided.
     * @param dbname Database name which the caller cares about.
     */
    public Hashtable getDbFactory(String dbname)
    {
        // Returns null for a name that was never added. Hashtable throws NullPointerException for
        // a null name.
        return((Hashtable)factorylist.get(dbname));
    }
    /**
     * addDbFactory method adds the newly created class loader
     * instance to the list of class loader instances 
     * @param dbname Database name with which the class loader is created
     * @param factory list of class loader that is created with this database name
     */
    public void addDbFactory(String dbname,Hashtable factory)
    {
        // Replaces any list already stored under dbname. Hashtable rejects a null name or a null
        // list.
        factorylist.put(dbname,factory);
    }

}
