/*
 * Holds only a name, which toString returns to identify the semaphore in output.
 */
package informix.jvp.impl;

import informix.jvp.Semaphore;

/**
 * A named semaphore.
 */
public class SemaphoreImpl implements Semaphore
{
    private String name;

    public SemaphoreImpl(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
