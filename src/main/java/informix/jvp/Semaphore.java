package informix.jvp;

/**
 * A semaphore a thread waits on until another releases it.
 */
public interface Semaphore
{
}
