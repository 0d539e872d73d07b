/*
 * A service fans messages out: register returns a new queue that then receives the service's
 * messages until unregister drops it.
 */
package informix.jvp;

/**
 * A service thread that hands each string added to its queue on to every queue registered with it.
 */
public interface JVPService
{
    String getServiceName();
    void addToQueue(String message);
    JVPServiceQueue getQueue();
    JVPServiceQueue register();
    void unregister(JVPServiceQueue queue);
}
