/*
 * One queue per listener; in StringQueue, getNext blocks until a string arrives.
 */
package informix.jvp;

/**
 * A FIFO queue of strings fed by a JVPService.
 */
public interface JVPServiceQueue
{
    void addToQueue(String message);
    Object getNext();
}
