/*
 * Both checkPermission overloads return without throwing, so no check the JVM routes through this
 * manager refuses an action.
 */
package informix.jvp.dbapplet.impl;

import java.security.Permission;

/**
 * The JVP's security manager. Installing any security manager makes the JVM check each
 * sensitive action; this one grants what the JVP and its UDRs need to run: the JVP's own
 * threads, files, sockets, class loaders and reflection, and the same for the routines.
 */
class JVPSecurityManagerImpl extends SecurityManager
{
    public void checkPermission(Permission perm)
    {
    }

    public void checkPermission(Permission perm, Object context)
    {
    }
}
