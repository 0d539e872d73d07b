/*
 * A synchronized FIFO queue: addToQueue appends a string and wakes waiters, and getNext blocks
 * until a string is there.
 */
package informix.jvp.impl;

import informix.jvp.JVPServiceQueue;

import java.util.LinkedList;

/**
 * A FIFO queue of strings; getNext waits for the next one.
 */
class StringQueue implements JVPServiceQueue
{
    private LinkedList queue = new LinkedList();

    public synchronized void addToQueue(String message)
    {
        queue.addLast(message);
        notifyAll();
    }

    /**
     * Waits for a string; an interrupt gives null.
     */
    public synchronized Object getNext()
    {
        try {
            while (queue.isEmpty())
                wait();
        } catch (InterruptedException e) {
            // wait clears the interrupt status, so the caller learns of the interrupt only from
            // the null.
            return null;
        }
        return queue.removeFirst();
    }
}
