package informix.jvp.dbapplet.impl;

import informix.jvp.dbapplet.DBAManager;

import java.util.Hashtable;

/**
 * Maps each jar name to the class loader that loaded it.
 */
public class UDRDBAManagerImpl implements DBAManager
{
    Hashtable jarMap = null;
    JVPClassLoader solanoLoader = null;   
    public boolean passwordCheck = true; // Default true

    public UDRDBAManagerImpl()
    {
        jarMap = new Hashtable();
        solanoLoader = new JVPClassLoader(true);
    }

    public synchronized void loadUDRClass(String moduleName) throws ClassNotFoundException
    {
        loadClassWorkhorse(moduleName);
    }
    
    /**
     * Not synchronized itself; loadUDRClass holds the lock.
     */
    void loadClassWorkhorse(String moduleName)  throws ClassNotFoundException
    {
        JVPClassLoader loader = null;
		boolean needEntry = false;
		boolean addRef = false;
		String jarName = null;
		// module name has the form <jar>:<class>
		int pos = moduleName.indexOf(":");
		jarName = moduleName.substring(0,pos);
		loader = (JVPClassLoader)jarMap.get(jarName);
		// The global jar reference is added only on first load, not when a flagged jar is
		// reloaded.
		if (loader == null)
		addRef = true;
  /*
   * A jar flagged for removal is reloaded, so newly loaded
   * instances refer to the updated jar.
   */

		if (loader == null || unloadUDRClasses(jarName)) 
		{
			loader = new JVPClassLoader(jarName); //Load the modified jar
			needEntry = true;
		}
		loader.loadClass(moduleName, true);
		// The map is updated only after loadClass succeeds, so a failed load leaves no entry.
		if (needEntry)
		{
			System.out.println("ADDING TO JARMAP: " + jarName + " + " + loader);
			jarMap.put(jarName,loader);
		}
		// On Windows, jar references and removal flags are never used.
		if (!(JarHandler.thisOS.startsWith(JarHandler.WINOS)))	
		{
		if(addRef){
			if (UDRLMInfo.addJarReferenceToList(jarName,  UDRDBAContextImpl.javaLangHandle, UDRDBAContextImpl.vpid) == -1)
				{
					throw new ClassNotFoundException("Error adding jar " + jarName + " reference to global JVP list");
				}		
		}
		}
    }

   public synchronized boolean unloadUDRClasses(String jarName)
   {
        if (JarHandler.thisOS.startsWith(JarHandler.WINOS))
        {
            return false;
        }
	    if (jarName != null)
            if (UDRLMInfo.getJarRemoveFlag(UDRDBAContextImpl.javaLangHandle, UDRDBAContextImpl.vpid, jarName))
		    {
			// remove from the map
			jarMap.remove(jarName);
			return true;
			}
			
            return false;
        
    }

    
    public Class getLoadedClass(String name) throws ClassNotFoundException
    {

	JVPClassLoader loader;

	// a name of the form <jar>:<class> is resolved through the jar's loader

	int pos = name.indexOf(":");
    String clsName = name.substring(pos + 1);
	if(pos != -1 ) 
	{
		String jarName = name.substring(0,pos);
	   	loader = (JVPClassLoader)jarMap.get(jarName);
	   	if (loader == null)	// a jar that was never loaded
	   		throw new ClassNotFoundException(name);
        return loader.getClass(clsName);
	}
    else
    {
        return Class.forName(name); // if its standard classloader it can find implicitly
 	}
    }

    public JVPClassLoader getsolanoLoader(){
	return solanoLoader;
    }

    private native void addJarToList(String jarName); 

}
