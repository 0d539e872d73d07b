package informix.jvp.dbapplet;

/**
 * A request for the server's SAPI functions.
 */
public interface SAPIRequest
{
}
